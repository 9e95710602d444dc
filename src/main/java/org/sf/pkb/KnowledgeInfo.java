/*
 * Holds one knowledge entry as a plain mutable value: an integer id that defaults to 0, and
 * subject, keywords and content strings that default to null. The four-argument constructor sets
 * every field at once, and each setter replaces one field with no checks.
 */
package org.sf.pkb;

/**
 * The knowledge relative information
 *
 */
public class KnowledgeInfo 
{
  private int m_id = 0;
  private String m_subject = null;
  private String m_keywords = null;
  private String m_content = null;

  public KnowledgeInfo()
  {
  }

  public KnowledgeInfo(int id, String subject, String keywords,
      String content)
  {
    m_id = id;
    m_subject = subject;
    m_keywords = keywords;
    m_content = content;
  }
  
  public String getContent()
  {
    return m_content;
  }
  public void setContent(String m_content)
  {
    this.m_content = m_content;
  }
  public String getKeywords()
  {
    return m_keywords;
  }
  public void setKeywords(String m_keywords)
  {
    this.m_keywords = m_keywords;
  }
  public String getSubject()
  {
    return m_subject;
  }
  public void setSubject(String m_subject)
  {
    this.m_subject = m_subject;
  }
  public int getId()
  {
    return m_id;
  }
  public void setId(int val)
  {
    m_id = val;
  }
}
