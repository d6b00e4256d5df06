package unnamed;

/**
 * UI Element definition class
 */
public class FieldSpec {
	public String name;
	public String value;
	public byte code;
	public byte codePage;

	public FieldSpec(String name, String value, byte code) {
		this.name = name;
		this.value = value;
		this.code = code;
		this.codePage = 0;
	}

	public FieldSpec(String value, byte code) {
		this.value = value;
		this.code = code;
		this.codePage = 0;
	}

	/**
	 * Only this constructor sets codePage from an argument; the others leave codePage, and code for
	 * the single-string one, at 0.
	 */
	public FieldSpec(byte code, String name, byte codePage) {
		this.code = code;
		this.name = name;
		this.codePage = codePage;
	}

	public FieldSpec(String name) {
		this.name = name;
	}
}
