/*
 * Adds only a constructor, so it behaves exactly like its n3.e_2 parent.
 */
package text;

/** kotlin.text.Regex under the name the log holders and the express rules use; see n3.e_2. */
public class ErrorLogger extends n3.e_2 {
    public ErrorLogger(String pattern) {
        super(pattern);
    }
}
