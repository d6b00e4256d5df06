/*
 * Plain data holder with seven public fields and no methods or logic.
 */
package unnamed;

public class Attributes { 
  public int      origin;
  public String      name;
  public String description;
  public String      value;
  public String       type;
  public boolean    saveAcrossSessions;
  public boolean    decrypt;
}
