/*
 * Plain holder of a label, a value of any type and a description.
 */
package unnamed;

public class Pair
{
    public String label;
    public Object value;
    public String description;
}
