/*
 * Provides a string-transform generate step chosen by its Operation parameter. The factory parses
 * one Defaults element, with By ",", FromIndex 0, Length 1 and a Source of type crux.AsInput, and
 * appends it to each step's data before building the node. doGenerate takes the Source text,
 * applies the named transform and wraps the result, except SPLIT, which returns a list of LedData
 * with one item per token. Failures are reported to the context stack and the reporter and yield
 * null data, while a missing source text yields empty data.
 */
package led.str;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.ValueResolver;
import led.util.PathResolver;
import led.util.StringUtil;
import led.xml.LedXmlException;

public class Operate extends InstanceFactory {

	/**
	 * Parsed once per factory and shared by every node it creates; it stays null if parsing fails,
	 * after the exception goes to the reporter.
	 */
	private LedData defaults;

	public Operate() {

		try {
			this.defaults = LedData.LedDataParser.parseXml("<Defaults By=\",\" FromIndex=\"0\" Length=\"1\"><Source t=\"crux.AsInput\"/></Defaults>");
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}
	}

	@Override
	public Instance instantiate(LedData ledData, Instance parent) {

		// The node's data then carries the Defaults element next to the step's own parameters.
		ledData = ledData.appendChild(defaults);
		
		OperateNode node = new OperateNode(this, ledData, parent);
		node.initialize();
		return node;
	}

	public static class OperateNode extends GenerateStep implements LedDataSupplier {

		/**
		 * Each parameter field caches the raw getParam value on its first lookup; the lookup
		 * resolves it against the given resolver on every call, and the matching get method
		 * converts that to a String or int, passing the parameter's name along.
		 */
		private Object source;

		public LedData lookupSource(ValueResolver resolver) {
			if (null == this.source) {
				this.source = getParam("Source");
			}

			return resolveData(source, resolver);
		}

		private Object operation;

		public LedData lookupOperation(ValueResolver resolver) {

			if (null == this.operation) {
				this.operation = getParam("Operation");
			}

			return resolveData(operation, resolver);

		}

		public String getOperation() {
			return resolveStringValue(lookupOperation(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Operation");
		}

		private Object from;

		public LedData lookupFrom(ValueResolver resolver) {

			if (null == this.from) {
				this.from = getParam("From");
			}

			return resolveData(from, resolver);
		}

		public String getFrom() {
			return resolveStringValue(lookupFrom(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "From");
		}

		private Object to;

		public LedData lookupTo(ValueResolver resolver) {

			if (null == this.to) {
				this.to = getParam("To");
			}

			return resolveData(to, resolver);
		}

		public String getTo() {
			return resolveStringValue(lookupTo(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "To");
		}

		private Object by;

		public LedData lookupBy(ValueResolver resolver) {

			if (null == this.by) {
				this.by = getParam("By");
			}

			return resolveData(by, resolver);
		}

		public String getBy() {
			return resolveStringValue(lookupBy(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "By");
		}

		private Object fromIndex;

		public LedData lookupFromIndex(ValueResolver resolver) {

			if (null == this.fromIndex) {
				this.fromIndex = getParam("FromIndex");
			}

			return resolveData(fromIndex, resolver);
		}

		public int getFromIndex() {
			return resolveInteger(lookupFromIndex(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "FromIndex");
		}

		private Object length;

		public LedData lookupLength(ValueResolver resolver) {

			if (null == this.length) {
				this.length = getParam("Length");
			}

			return resolveData(length, resolver);
		}

		public int getLength() {
			return resolveInteger(lookupLength(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Length");
		}

		public OperateNode(InstanceFactory factory, LedData ledData, Instance parent) {
			super(factory, ledData, parent);
		}

		@Override
		public PathResolver.Match getMatchFor(String name) {
			return PathResolver.SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren() {
			return new ArrayList<Object>();
		}

		/**
		 * Performs the actual data generation
		 */
		@Override
		public LedData doGenerate() {

			LedData result;
			// Upper-casing with a fixed locale makes the operation name case-insensitive, so
			// "trim" and "Trim" both select TRIM.
			String operation = getOperation().toUpperCase(Locale.ENGLISH);

			LedData sourceData = lookupSource(getRuntime().getContextStack().getResolver());

			String source = sourceData.getText();

			// no source text: empty result
			if (source == null) {

				result = LedData.LedDataEmpty.empty();

			} else {

				switch (operation) {

					case "UPPERCASE":
						source = source.toUpperCase();
					break;

					case "LOWERCASE":
						source = source.toLowerCase();
					break;

					case "TRIM":
						source = source.trim();
					break;

					case "REPLACE":
						// The replacement is literal, not a regex, and covers every occurrence:
						// "a.a.a" with From "." and To "-" gives "a-a-a".
						source = source.replace(getFrom(), getTo());
					break;

					case "EXPORTSTRING":
						source = StringUtil.unescapeXml(source);
					break;

					case "IMPORTSTRING":
						source = StringUtil.escapeXml(source, false);
					break;

					// Both names are accepted and leave the text unchanged.
					case "ESCAPE":
					case "UNESCAPE":
					break;

					case "SHA1":

						try {

							source = StringUtil.sha1Hex(source);

						} catch (Exception e) {

							getRuntime().getContextStack().reportError("Failed to computer hash");
							LedReporter.getReporter().reportException(e);

							return LedData.fromObject((Object) null);
						}

					break;

					case "SUBSTRING":
						int sub_from = getFromIndex();
						// The end index is FromIndex plus Length. With the defaults 0 and 1 the
						// result is the first character; for "hello" with FromIndex 1 and Length 3
						// it is substring(1, 4) = "ell".
						int sub_to = sub_from + getLength();

						try {
							// An index outside the text throws, and the catch reports the range
							// and returns null data.
							source = source.substring(sub_from, sub_to);

						} catch (Exception e) {

							getRuntime().getContextStack().reportError("Failed compute substring [" + sub_from + "," + sub_to + "] for string: " + source);
							LedReporter.getReporter().reportException(e);

							return LedData.fromObject((Object) null);
						}
					break;

					case "ENCODE":

						try {
							// Uses form encoding with the cp1255 charset, so a space becomes "+";
							// an unsupported charset lands in the catch and yields null data.
							source = URLEncoder.encode(source, "cp1255");
						} catch (Exception e) {
							getRuntime().getContextStack().reportError("Failed to encode string");
							LedReporter.getReporter().reportException(e);

							return LedData.fromObject((Object) null);
						}

					break;

					case "URLESCAPE":

						// the text is passed as the query of a dummy URI so that it gets escaped;
						// everything up to and including "/index/?" is then cut off

						try {

							URI uri = new URI("http", null, "www.abc.com", 80, "/index/", source, null);

							String encoded = uri.toString();

							source = encoded.substring(encoded.indexOf("/index/") + 8);

						} catch (Exception e) {

							getRuntime().getContextStack().reportError("Failed to encode URL");
							LedReporter.getReporter().reportException(e);

							return LedData.fromObject((Object) null);
						}

					break;

					case "SPLIT":

						// By is used as a regular expression, and String.split drops trailing
						// empty tokens: "a,b,,c," with the default "," gives "a", "b", "", "c".
						String[] tokens = source.split(getBy());

						List<LedData> resultList = new ArrayList<>();

						for (String s : tokens) {

							resultList.add(LedData.fromObject(s));
						}

						// The list is returned directly, skipping the single-string wrap after the
						// switch.
						return LedData.fromObject((Object) resultList);

					default:

						getRuntime().getContextStack().reportError("Unknown string operation: " + operation);

						// With source set to null, the wrap below produces null data for an
						// unknown operation.
						source = null;

					break;

				}

				// Every case that breaks out of the switch ends here, with the transformed text
				// wrapped as data.
				result = LedData.fromObject(source);

			}

			return result;
		}

	}
}
