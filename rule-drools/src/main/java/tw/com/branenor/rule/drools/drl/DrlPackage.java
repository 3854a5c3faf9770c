/*
 * Renders the package header: com.x; becomes package com.x;, text from the last semicolon on is
 * dropped, and a null or empty package gives an empty string.
 */
package tw.com.branenor.rule.drools.drl;

import org.apache.commons.lang3.StringUtils;

public class DrlPackage {

  private final static String PREFIX = "package ";

  public final String pkg;

  public DrlPackage(String pkg) {
    this.pkg = pkg;
  }

  @Override
  public String toString() {
    if(StringUtils.isNotEmpty(pkg)){
      return new StringBuffer()
          .append(PREFIX)
          .append(StringUtils.substringBeforeLast(pkg, ";"))
          .append(";")
          .toString();
    }
    return "";
  }

}
