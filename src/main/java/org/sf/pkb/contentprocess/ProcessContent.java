package org.sf.pkb.contentprocess;

/**
 * Process the Text or HTML information.
 * For find the highlight keywords in the content to replace it, will replace the 
 * keywords to <SPAN STYLE="background-color: color">keyword</SPAN>
 *
 */
public  abstract class ProcessContent 
{
  public abstract String process(String src) throws Exception;
  

  /**
   * Keyword i gets colour i % 5, so the sixth keyword reuses the first colour.
   */
  protected static String highlightColors[] =  
  {"#ffff66","#a0ffff","#99ff99","#ff9999","#ff66ff"};
  
  /**
   * Get the token beginning at the cursor position, up to the next whitespace or the line end.
   * @param line input content
   * @param cursor the token begin position
   * @return the token, or an empty string when the cursor is past the line end
   */
  protected static String getNextToken(String line,int cursor)
  {
    if(cursor  >= line.length())
      return "";
    StringBuffer buf = new StringBuffer();
    // get next token...
    for(int i = cursor; i < line.length(); i++)
    {
      char ch = line.charAt(i);
      if(Character.isWhitespace(ch)) 
        break;
      else
        buf.append(ch);
    }
    return buf.toString();
  }
  
  /**
   * Like getNextToken, but stops at any char in the given set instead of at whitespace; an empty
   * set takes the rest of the line.
   */
  protected static String getNextTokenUntilChar(String line,int cursor,char[] chars)
  {
    if(cursor  >= line.length())
      return "";
    StringBuffer buf = new StringBuffer();
    // get next token...
    for(int i = cursor; i < line.length(); i++)
    {
      char ch = line.charAt(i);
      boolean isEndChar = false;
      for(int j = 0; j < chars.length; j++)
      {
        if(chars[j] == ch)
        {
          isEndChar = true;
          break;
        }
      }
      
      if(isEndChar) 
        break;
      else
        buf.append(ch);
    }
    return buf.toString();
  }
  
  /*
   * Highlight keywords continuously (Separate by whitespace)
   */
  protected static String highlightString(String input ,String keywords[])
  {
    if(keywords == null || keywords.length == 0)
      return input;
    int cursor = 0;
    StringBuffer out = new StringBuffer();
    while(cursor < input.length())
    {
      boolean matched = false;
      for(int i = 0; i < keywords.length; i++)
      {
        String keyword = keywords[i];
        String token = getNextToken(input,cursor);
        // Returns the index of the last matched char, so pos 0 is a one-character match.
        int pos = startsWithPattern(token,keyword);
        if(pos >= 0)
        {
          out.append("<SPAN STYLE=\"background-color: ")
          .append(highlightColors[i % 5])
          .append("\">")
          .append(token.substring(0, pos + 1))
          .append("</SPAN>");
          // Skips past the highlighted part only; the rest of the token is still scanned char by
          // char, so "foobar" with "foo" highlights "foo" and then tries to match keywords at
          // "bar".
          cursor += ( pos + 1 );
          matched = true;
          break;
        }
      }
      if(matched == false)
      {
        out.append(input.charAt(cursor));
        cursor++;
      }
    }
    return out.toString();
  }

  /**
   * Match the beginning of checkString against a pattern with '?' and '*' wildcards.
   * @return the index of the last matched character, or -1 when not matched
   */
  public static int startsWithPattern(String checkString,String pattern)
  {
    int i, j;
    int i1 = 0;

    // Without wildcards only the checked text is lower-cased, so the pattern must already be lower
    // case; the callers lower-case keywords first.
    if ((pattern.indexOf('?') < 0) && (pattern.indexOf('*') < 0))
    {
      if (checkString.toLowerCase().startsWith(pattern))
        return (pattern.length() - 1);
      else
        return -1;
    }

    // Matches from the start only; the pattern need not cover the whole string, so "ab*" on "abc"
    // returns the index of the last char that the '*' covers.
    for (i = 0; i < checkString.length(); i++)
    {
      if (i1 >= pattern.length())
        return (i - 1);

      char ch1 = Character.toLowerCase(pattern.charAt(i1));
      char ch2 = Character.toLowerCase(checkString.charAt(i));

      switch (ch1)
      {
        case '*':
          // A trailing '*' stops the match at the previous char: "ab*" on "abc" returns 1, not 2.
          if (i1 >= pattern.length() - 1) return (i - 1);
          for (j = i; j < checkString.length(); j++)
          {
            // Tries each suffix in turn against the rest of the pattern, so the first hit wins and
            // the '*' covers as little text as it can.
            int pos = startsWithPattern(checkString.substring(j), pattern.substring(i1 + 1));
            if(pos >= 0)
              return (j + pos);
          }
          return -1;
        case '?':
          break;
        default:
          if (ch2 != ch1) return -1;
      }

      i1++;
    }

    // Once the string runs out, only trailing '*' may remain in the pattern; "abc*" on "abc"
    // returns 2.
    for (j = i1; j < pattern.length(); j++)
    {
      if (pattern.charAt(j) != '*') break;
    }

    i1 = j;
    if (i1 == pattern.length())
      return (i - 1);
    else
      return -1;
  }
  
}
