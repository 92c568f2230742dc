/*
 * Writes simple XML elements to a PrintWriter, with no newline or indentation: text is escaped
 * inside a tag pair, while numeric and boolean values are converted to text and their tag is
 * always printed.
 */
package org.sybelix.shelfserver.util;

import java.io.PrintWriter;

import org.apache.commons.lang.StringEscapeUtils;

public class TagPrinter {
  private final PrintWriter m_writer;

  public TagPrinter(PrintWriter p_w)
  {
    m_writer = p_w;
  }

  public void print(String p_tag, String p_value, boolean p_bSkipIfEmpty)
  {
    // Null and "" both count as empty: the output is <tag/>, or nothing at all when p_bSkipIfEmpty
    // is true.
    if(p_value == null || p_value.length() == 0)
    {
      if(! p_bSkipIfEmpty)
      {
        m_writer.print("<");
        m_writer.print(p_tag);
        m_writer.print("/>");
      }
    } else {
      m_writer.print("<");
      m_writer.print(p_tag);
      m_writer.print(">");
      m_writer.print(StringEscapeUtils.escapeXml(p_value));
      m_writer.print("</");
      m_writer.print(p_tag);
      m_writer.print(">");
    }
  }
  public void print(String p_tag, int p_value)
  {
    print(p_tag, Integer.toString(p_value), false);
  }

  public void print(String p_tag, long p_value)
  {
    print(p_tag, Long.toString(p_value), false);
  }
  public void print(String p_tag, boolean p_value)
  {
    print(p_tag, Boolean.toString(p_value), false);
  }

  /**
   * Written as given, without escaping.
   */
  public void print(String p_raw)
  {
    m_writer.print(p_raw);
  }

}
