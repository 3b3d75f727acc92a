/*
 * Describes one error in a failed claim submission, naming the code, details, field and resource
 * it concerns, as read by Gson from the snake_case keys.
 */
package nz.co.valdevan.mynib.data.model;

import com.google.gson.annotations.SerializedName;

public class ClaimSubmitError {

  @SerializedName("code") private String code;
  @SerializedName("details") private String details;
  @SerializedName("field") private String field;
  @SerializedName("resource") private String resource;

  public String getCode() {
    return code;
  }

  public String getDetails() {
    return details;
  }

  public String getField() {
    return field;
  }

  public String getResource() {
    return resource;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public void setDetails(String details) {
    this.details = details;
  }

  public void setField(String field) {
    this.field = field;
  }

  public void setResource(String resource) {
    this.resource = resource;
  }
}
