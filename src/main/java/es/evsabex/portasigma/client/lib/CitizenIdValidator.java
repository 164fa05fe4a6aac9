package es.evsabex.portasigma.client.lib;

/**
 * Citizen id validator.
 */
public interface CitizenIdValidator {

  /**
   * Validates a citizen id.<br>
   * <br>
   * This service includes 3 validations:
   * <ul>
   * <li>COUNTRY: Checks if the country prefixed to the identification is
   * correct.</li>
   * <li>ID_FORMAT: Checks that the identification meets the required
   * format.</li>
   * <li>ID_INTEGRITY: Checks on the integrity of the identification.</li>
   * </ul>
   * 
   * @param idCitCountry
   *          The identification country must be specified in ISO3166-1 alpha-2
   *          coded.
   * @param idNumber
   *          The identification is any citizen id.
   */
  Boolean[] validateId(String idCitCountry, String idNumber);

  enum VALIDATIONS {
    COUNTRY, ID_FORMAT, ID_INTEGRITY
  }

}
