/*
 * Base of parsed form parts holding the field name; isFile and isParam default to false.
 */
package hr.taltalix.util.http.server.forms;

/**
 * Jedan dio multipart/form-data zahtjeva
 */
public abstract class Part {

	private String name;

	Part(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isFile() {
		return false;
	}

	public boolean isParam() {
		return false;
	}
}
