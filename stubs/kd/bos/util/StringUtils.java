// Stand-in for the platform's string utilities (util package): the same checks as the data-entity ones.
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
