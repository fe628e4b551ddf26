package sydavel.com.barionlibrary.models;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Felhasználói név információk
 */
public class NameInformation  implements Serializable {

  /**
   * A felhasználó bejelentkezési neve
   */
  private String loginName;

  /**
   * A felhasználó keresztneve
   */
  private String firstName;

  /**
   * A felhasználó vezetékneve
   */
  private String lastName;

  /**
   * Ha a fizetés szervezettől vagy szervezetnek történik, a szervezet neve
   */
  private String organizationName;

  /**
   * Példányosítás
   */
  public NameInformation(String loginName, String firstName, String lastName, String organizationName) {
    // Values are stored as given; only fromJsonObject guarantees non-null strings.
    this.loginName = loginName ;
    this.firstName = firstName ;
    this.lastName = lastName ;
    this.organizationName = organizationName ;
  }

  /**
   * jsonObject must not be null. Each missing key becomes "", so all four fields of the result are
   * non-null, and organizationName is "" for a person.
   */
  public static NameInformation fromJsonObject(JSONObject jsonObject) {
    String tmpLoginName = jsonObject.optString("LoginName");
    String tmpFirstName = jsonObject.optString("FirstName");
    String tmpLastName = jsonObject.optString("LastName");
    String tmpOrganizationName = jsonObject.optString("OrganizationName");
    return new NameInformation(tmpLoginName, tmpFirstName, tmpLastName, tmpOrganizationName);
  }
  /**
   * @return the loginName
   */
  public String getLoginName() {
    return loginName;
  }

  /**
   * @return the firstName
   */
  public String getFirstName() {
    return firstName;
  }

  /**
   * @return the lastName
   */
  public String getLastName() {
    return lastName;
  }

  /**
   * @return the organizationName
   */
  public String getOrganizationName() {
    return organizationName;
  }
}
