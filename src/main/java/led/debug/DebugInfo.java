/*
 * Formats an optional source position of file, line and column as one line of text, and uses a
 * fixed placeholder when no position is given.
 */
package led.debug;

public class DebugInfo {
	public static String describe(SourceLocation location) {
		return (location == null) ? "[no debug info]" : location.toString();
	}

	public static class SourceLocation{
		String file;
		int line;
		int column;

		public SourceLocation(String file, int line, int column) {
			super();
			this.file = file;
			this.line = line;
			this.column = column;
		}
		public String getFile() {
			return file;
		}
		public int getLine() {
			return line;
		}
		public int getColumn() {
			return column;
		}

		@Override
		public String toString() {
			return "File: "+getFile()+", Line: "+getLine()+", Col: "+getColumn();
		}
	}
}
