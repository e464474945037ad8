/*
 * Turns a pin's raw value string into the text that is drawn on the pin.
 */
package mn.infinite.simple_range_bar;

public interface IRangeBarFormatter {
  
    public String format(String value);
}
