/*
 * Stand-in for the zxinglib barcode library's IntentResult, which no registry serves: the scanned
 * text, null when nothing was scanned.
 */
package jim.h.common.android.zxinglib.integrator;

public final class IntentResult {

	private final String contents;

	IntentResult(String contents) {
		this.contents = contents;
	}

	public String getContents() {
		return contents;
	}
}
