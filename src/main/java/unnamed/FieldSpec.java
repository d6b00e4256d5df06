package unnamed;

/**
 * UI Element definition class
 */
public class FieldSpec {
	public String first;
	public String second;
	public byte kind;
	public byte mode;

	public FieldSpec(String domain, String tag, byte kind) {
		this.first = domain;
		this.second = tag;
		this.kind = kind;
		this.mode = 0;
	}

	public FieldSpec(String value, byte kind) {
		this.second = value;
		this.kind = kind;
		this.mode = 0;
	}

	/**
	 * Only this constructor sets mode from an argument; the others leave mode, and kind for the
	 * single-string one, at 0.
	 */
	public FieldSpec(byte kind, String first, byte mode) {
		this.kind = kind;
		this.first = first;
		this.mode = mode;
	}

	public FieldSpec(String first) {
		this.first = first;
	}
}
