/*
 * Stand-in for the zxinglib barcode library's IntentResult, which no registry serves: the scanned
 * text and the name of its barcode format, both null when nothing was scanned.
 */
package jim.h.common.android.zxinglib.integrator;

public final class IntentResult {

	private final String contents;
	private final String formatName;

	IntentResult(String contents, String formatName) {
		this.contents = contents;
		this.formatName = formatName;
	}

	public String getContents() {
		return contents;
	}

	public String getFormatName() {
		return formatName;
	}
}
