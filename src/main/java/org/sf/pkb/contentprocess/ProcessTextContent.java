/*
 * Converts plain text into HTML line by line. Public flags choose the steps: monospace spacing,
 * no-wrap tags, line breaks, escaping of angle brackets, link conversion and keyword highlighting.
 * Within a line a cursor moves forward, and each position is tried against the enabled steps in a
 * fixed order: spaces and tabs, then angle brackets, then http, pkb and res links, then keyword
 * prefixes, then the bare character. A step that handles the text advances the cursor past what it
 * consumed, and the helper methods return that length.
 */
package org.sf.pkb.contentprocess;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.sf.pkb.link.PKBFileLink;
import org.sf.pkb.link.PKBLink;
import org.sf.pkb.link.PKBLinkHelper;

/**
 * Process plain text content, transform to HTML contents
 * Insert WBR tags to allow the browsers to wrap the line at important points 
 *
 */
public class ProcessTextContent extends ProcessContent
{
  /* Highlight keywords */
  public String[] HIGHTLIGHT_KEYWORDS = null;
  /* When is Monospace(Courier) Font, replace the SPACE/TAB to Non-Breaking Space (&nbsp;) */  
  public boolean IS_TRANSFORM_MONOSPACE = false;
  /* Transform content will add &lt;NOBR&gt; tag */
  public boolean IS_NO_WRAP = false;
  /* Do not put a &lt;BR&gt; tag when show the content */
  public boolean IS_NO_BR = false;
  /* Replace special characters to HTML encoding */
  public boolean IS_HTML_ENCODING_CHAR = false;
  /* Process http:// https:// pkb:// res://pkb/ links */
  public boolean IS_PROCESS_LINK = false;
  
  /**
   * Process the plain text content, 
   */
  @Override
  public String process(String src) throws Exception
  {
    // Null or blank input is returned as it is, without any conversion.
    if(src == null || src.trim().length() == 0)
      return src;
    StringBuffer out = new StringBuffer();
    BufferedReader reader = new BufferedReader(new StringReader(src));
    String line = null;
    // Quotes are stripped and keywords lowercased in the public array itself. Lowercase keywords
    // are needed because startsWithPattern lowercases only the token when the pattern has no
    // wildcard.
    String[] keywords = HIGHTLIGHT_KEYWORDS;
    if(keywords != null )
    {
      for(int i = 0; i < keywords.length; i++)
      {
        if( keywords[i].length() > 1 && keywords[i].startsWith("\"")  && keywords[i].endsWith("\""))
          keywords[i] = keywords[i].substring(1,keywords[i].length() - 1);
        keywords[i] = keywords[i].toLowerCase();
      }
    }
    
    try
    {
      // readLine drops the line terminators, so each source line is closed by its own NOBR end tag
      // and br tag as the flags require.
      while((line = reader.readLine()) != null)
      {
        int cursor = 0;
        // spaceCount holds the extra columns added by expanded tabs, so cursor plus spaceCount is
        // the visual column.
        int spaceCount = 0;
        if(IS_NO_WRAP)
          out.append("<NOBR>");
        while(cursor < line.length())
        {
          // get next character
          char ch = line.charAt(cursor);
          // transform monospace space to &nbsp;
          // TAB: expand to the next four-column tab stop
          if(IS_TRANSFORM_MONOSPACE)
          {
            // A WBR goes before the first space or tab of each run, because the non-breaking
            // spaces that follow would otherwise give the browser no place to wrap.
            if(!IS_NO_WRAP && cursor != 0)
            {
              char prevCH = line.charAt(cursor - 1);
              if(prevCH != ' '  && prevCH !='\t' && (ch == ' ' || ch == '\t') )
                out.append("<WBR/>");
            }
            
            switch(ch)
            {
            case ' ':
              out.append("&nbsp;");
              cursor++;
              continue;
            case '\t':
              // For example, a tab at cursor 5 with spaceCount 0 gives 4 - 1 = 3 spaces and moves
              // to column 8. spaceCount becomes 2, so a tab at cursor 6 starts at column 8 and
              // gets 4 spaces.
              int tabSpaces = 4 - (cursor + spaceCount) % 4;
              for(int i = 0; i < tabSpaces; i++)
                out.append("&nbsp;");
              spaceCount += (tabSpaces - 1);
              cursor++;
              continue;
            default:
            }          
          }
          // html encoding characters "<>"
          if(IS_HTML_ENCODING_CHAR)
          {
            // Only '<' and '>' are escaped here.
            switch(ch)
            {
            case '<':
              out.append("&lt;");
              cursor++;
              continue;
            case '>':
              out.append("&gt;");
              cursor++;
              continue;
            default:
            }            
          }
          
          if(IS_PROCESS_LINK)
          {
            // The first letter is tested before any token is built, so the token scan runs only
            // where a link could start.
            if( ch == 'H' || ch == 'h')
            {
              String token = getNextToken(line,cursor);//find http / https links
              if(token.toLowerCase().startsWith("https://") || token.toLowerCase().startsWith("http://"))
              {
                // The URL ends at whitespace, an angle bracket, a double quote or a backtick. The
                // cursor then advances by the length that processHTTPLink returns, which is the
                // URL length.
                String url = getNextTokenUntilChar(line,cursor,new char[]{' ','\t','<','>','"','`'});
                cursor += processHTTPLink(out,url,keywords);
                continue;
              }
            }
            if(ch == 'P' || ch == 'p')
            {
              String token = getNextToken(line,cursor);//find pkb links
              if(token.toLowerCase().startsWith("pkb://"))
              {
                String url = getNextTokenUntilChar(line,cursor,new char[]{' ','\t','<','>','"','`'});
                // PKBLink is tried before PKBFileLink, so a URL matching both is treated as a
                // PKBLink. A URL matching neither falls through to keyword highlighting.
                if(PKBLink.match(url))
                {
                  cursor += processPKBLink(out,url,keywords);
                  continue;
                }
                if(PKBFileLink.match(url))
                {
                  cursor += processPKBFileLink(out,url,keywords);
                  continue;
                }
              }
            }
            if(ch == 'R' || ch == 'r')
            {
              String token = getNextToken(line,cursor);//find res://pkb pkb links
              if(token.toLowerCase().startsWith("res://pkb/"))
              {
                String url = getNextTokenUntilChar(line,cursor,new char[]{' ','\t','<','>','"','`'});
                if(PKBLink.match(url))
                {
                  cursor += processPKBLink(out,url,keywords);
                  continue;
                }
                if(PKBFileLink.match(url))
                {
                  cursor += processPKBFileLink(out,url,keywords);
                  continue;
                }
              }
            }
          }          
          
          // Get Next token
          String token = getNextToken(line,cursor);
          // cursorIncrement is the length of the highlighted prefix of the token, or 0 when no
          // keyword matches.
          int cursorIncrement = processHighlightKeywords(out,token,keywords);
          if(cursorIncrement > 0)
          {
            cursor += cursorIncrement;
            continue;
          }
          
          out.append(ch);
          cursor++;
        }
        if(IS_NO_WRAP)
          out.append("</NOBR>");
        // Append "<BR>" 
        if(!IS_NO_BR)
          out.append("<br/>");
      }
    }catch (IOException ex )
    {
      // Reading from a StringReader; on an IOException the output built so far is returned.
      ex.printStackTrace();
    }
    return out.toString();
  }

  /**
   * Keywords are tried in array order and the first match wins. Its color is chosen by index
   * modulo 5, so the sixth keyword reuses the first color.
   */
  protected int processHighlightKeywords(StringBuffer out , String token,String[] keywords)
  {
    int cursorIncrement = 0;
    if(keywords == null || keywords.length == 0)
      return cursorIncrement;
    
    for(int i = 0; i < keywords.length; i++)
    {
      String keyword = keywords[i];

      int matchPos = startsWithPattern(token,keyword);
      // Index 0 is a one-character match, highlighted as in highlightString.
      if(matchPos >= 0)
      {
        out.append("<SPAN STYLE=\"background-color: ")
        .append(highlightColors[i % 5])
        .append("\">")
        .append(token.substring(0, matchPos + 1))
        .append("</SPAN>");
        cursorIncrement = (matchPos+1);
        break;
      }
    }
    return cursorIncrement;
  }

  /**
   * The href gets the raw URL with its attribute characters escaped, while the visible text may
   * carry highlight spans. Returning the URL length lets process skip the whole URL.
   */
  protected int processHTTPLink(StringBuffer out, String token, String[] keywords)
  {
    String highlightedURL = token;
    if(keywords != null && keywords.length > 0)
    {
      highlightedURL = highlightString(token,keywords);
    }
    out.append("<A HREF='").append(encodeAttribute(token))
    .append("' TARGET='_BLANK'>")
    .append(highlightedURL)
    .append("</A>");
    return token.length();
  }
  
  /**
   * The visible text is the label from PKBLinkHelper, not the URL. If anything throws, nothing is
   * written but the URL length is still returned, so the URL text is left out of the output.
   */
  protected int processPKBLink(StringBuffer out, String token, String[] keywords)
  {
    try
    {
      PKBLink link = new PKBLink(token);
      String highlightedURL = PKBLinkHelper.getLabel(link);
      if(keywords != null && keywords.length > 0)
      {
        highlightedURL = highlightString(highlightedURL,keywords);
      }
      out.append("<A HREF='").append(encodeAttribute(token))
      .append("'>")
      .append(highlightedURL)
      .append("</A>");
    }catch(Exception ex)
    {}
    return token.length();
  }
  
  /**
   * Ampersands are replaced first so the '&' in "&#39;" is not escaped again, e.g. "a'b&c" becomes
   * "a&#39;b&amp;c". The apostrophe is escaped because the href value is single-quoted.
   */
  private static String encodeAttribute(String value)
  {
    return value.replace("&", "&amp;").replace("'", "&#39;");
  }

  /**
   * The begin and end tags and the text all come from PKBFileLink, and only the text is
   * highlighted. On an exception nothing is written, yet the cursor still skips the URL.
   */
  protected int processPKBFileLink(StringBuffer out, String token, String[] keywords)
  {
    try
    {
      PKBFileLink link = new PKBFileLink(token);
      String highlightedText = link.getHTMLText();
      if(keywords != null && keywords.length > 0)
      {
        highlightedText = highlightString(highlightedText,keywords);
      }
      String startTag = link.getHTMLBeginTag();
      String endTag = link.getHTMLEndTag();
      
      out.append(startTag)
      .append(highlightedText)
      .append(endTag);
    }catch(Exception ex)
    {}
    return token.length();
  }
}
