/*
 * Checked exception for model failures, raised by BaseModel.throwJsonError.
 */
package uk.co.lanbetro.gpstour.model;

public class ModelException extends Exception {
	public ModelException(String message) {
		super(message);
	}
}
