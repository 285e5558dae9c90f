package hr.taltalix.util.http.server.forms;

/**
 * Polje forme; vrijednost se čita zajedno s dijelom
 */
public class ParamPart extends Part {

	private String value;

	ParamPart(String name, String value) {
		super(name);
		this.value = value;
	}

	public String getStringValue() {
		return value;
	}

	@Override
	public boolean isParam() {
		return true;
	}
}
