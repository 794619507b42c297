/*
 * Builds a generate step that hashes its Source data with MD5 when the Operation parameter names
 * MD5, ignoring case, and returns a 32-character lowercase hex string. The factory's instantiate
 * creates the step and calls initialize before handing it out. On first use the step fetches its
 * Source supplier and raw Operation parameter and caches them in fields. Each later call resolves
 * them again against the runtime context stack's current resolver.
 */
package led.crux;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.ValueResolver;
import led.util.PathResolver;

public class DataOperation extends InstanceFactory {

  @Override
  public Instance instantiate(LedData definition, Instance parent) {
    Md5Operation newInstance = new Md5Operation(this, definition, parent);
    newInstance.initialize();
    return newInstance;
  }

  public static class Md5Operation extends GenerateStep implements LedDataSupplier {
    public Md5Operation(InstanceFactory factory, LedData definition, Instance parent) {
      super(factory, definition, parent);
    }

    /**
     * Cached after the first lookup. A null result from getStackDefinition is not kept, so the
     * lookup is tried again on the next call.
     */
    private LedDataSupplier source;

    public LedDataSupplier getSource() {
      if (source == null) source = getStackDefinition("Source");
      return source;
    }

    /**
     * Throws when there is no Source supplier instead of returning null, so doGenerate never works
     * on a missing source.
     */
    public LedData getSourceData() {
      LedDataSupplier _s = getSource();
      if (_s == null)
        throw new RuntimeException("Failed to generate \"Source\" since it is null");
      return _s.getData3();
    }

    /**
     * Holds the raw parameter, fetched once. resolveData evaluates it with whatever resolver is
     * passed on each call.
     */
    private Object operation;

    public LedData evaluateOperation(ValueResolver valueResolver) {
      if (operation == null) operation = getParam("Operation");
      return resolveData(operation, valueResolver);
    }

    public String getOperationName() {
      return resolveStringValue(
          evaluateOperation(getRuntime().getContextStack().getResolver()),
          getRuntime().getContextStack().getResolver(),
          "Operation");
    }

    @Override
    public PathResolver.Match getMatchFor(String path) {
      if ("Source".equals(path)) return new PathResolver.SimpleMatch(getSource(), false);
      return PathResolver.SimpleMatch.empty();
    }

    @Override
    public List<Object> getChildren() {
      List<Object> ret = new ArrayList<Object>();
      if (getSource() != null) ret.add(getSource());
      return ret;
    }

    @Override
    public LedData doGenerate() {
      LedData result = null;
      LedData sourceData = getSourceData();
      String op = getOperationName();
      Object object = null;
      if (op.equalsIgnoreCase("MD5")) {
        // Binary data is hashed as its raw bytes. Anything else is hashed through its debug
        // string, which getBytes() encodes with the platform default charset.
        byte[] bytes =
            sourceData instanceof LedData.LedDataBinary
                ? LedData.LedDataBinary.asBinary(sourceData)
                : sourceData.toDebugString().getBytes();
        MessageDigest anotherMd5;
        try {
          anotherMd5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
          // Without an MD5 provider the step returns null directly and skips the fromObject wrap
          // at the end.
          return result;
        }
        anotherMd5.update(bytes);
        byte[] digest = anotherMd5.digest();
        // Signum 1 reads the digest as a non-negative number, so toString(16) never emits a minus
        // sign. It does drop leading zero nibbles.
        BigInteger bigInt = new BigInteger(1, digest);
        // Example: a digest whose first byte is 0x0a gives only 31 hex digits here, so the loop
        // below prepends one '0' to restore the fixed length of 32.
        String md5String = bigInt.toString(16);

        while (md5String.length() < 32) md5String = "0" + md5String;
        object = md5String;
      } else {
        // An unknown name is only reported. object stays null, so the step still returns
        // LedData.fromObject(null) instead of throwing.
        getRuntime().getContextStack().reportError("Unknown data operation: " + op);
      }

      result = LedData.fromObject(object);
      return result;
    }
  }
}
