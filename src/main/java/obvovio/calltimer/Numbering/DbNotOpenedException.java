/*
 * Checked exception that NumberingRule.importData turns into a false result.
 */
package obvovio.calltimer.Numbering;

public class DbNotOpenedException extends Exception {
}
