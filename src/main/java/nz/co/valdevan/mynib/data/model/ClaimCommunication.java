package nz.co.valdevan.mynib.data.model;

/**
 * Class to represent a claim Communication that can be downloaded.
 **/
public class ClaimCommunication extends BaseDocument {

  /**
   * Value for communicationType that marks a claim advice.
   */
  public static final String TYPE_CLAIM_ADVICE = "ClaimAdvice";

  /**
   * All claim communications are protected
   **/
  @Override
  public boolean getIsProtected() {
    return true;
  }
}
