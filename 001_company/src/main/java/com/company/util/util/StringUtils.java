/*
 * Exposes the commons-lang StringUtils static helpers under this package, adding none.
 */
package com.company.util.util;

public class StringUtils extends org.apache.commons.lang.StringUtils {
}
