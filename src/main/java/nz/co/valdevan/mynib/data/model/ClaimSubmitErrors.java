/*
 * Wraps the error response to a claim submission: an overall message plus the list of individual
 * errors.
 */
package nz.co.valdevan.mynib.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ClaimSubmitErrors {

  @SerializedName("errors") private List<ClaimSubmitError> errors;
  @SerializedName("message") private String message;

  public List<ClaimSubmitError> getErrors() {
    return errors;
  }

  public String getMessage() {
    return message;
  }

  public void setErrors(List<ClaimSubmitError> errors) {
    this.errors = errors;
  }

  public void setMessage(String message) {
    this.message = message;
  }
}
