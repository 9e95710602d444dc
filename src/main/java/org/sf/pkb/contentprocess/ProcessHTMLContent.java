/*
 * Rewrites an HTML page so that keyword matches in the visible text after the head are wrapped in
 * colored SPAN tags, and pkb or res links inside tags are replaced by a resolved path. process
 * runs a Lucene StandardAnalyzer over the raw markup and uses each token's character offsets into
 * the original string. Text between tokens is copied unchanged, and outBufIndex records how far
 * the output has been copied, so tokens already covered by a rewritten link are skipped. Keyword
 * matching reuses highlightString and startsWithPattern from the base class. isHTML is a separate
 * static test of whether text begins like an HTML document.
 */
package org.sf.pkb.contentprocess;

import java.io.StringReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.sf.pkb.link.PKBFileLink;

/**
 * Process HTML content, find the highlight keywords in the content to replace it,
 * Will replace the keywords to <SPAN STYLE="background-color: color">keyword</SPAN>
 *
 */
public class ProcessHTMLContent extends ProcessContent
{

  /** The words need to highlight */
  public String[] HIGHTLIGHT_KEYWORDS = null;
  
  /*
   * Find the highlight keywords trunk of the content, transform it to HTML highlight tags.
   */
  @Override
  public String process(String htmlText) throws Exception
  {
    try
    {
      // Strips one pair of surrounding double quotes from each keyword and lowercases it, writing
      // the result back into the HIGHTLIGHT_KEYWORDS array itself. Lowercasing is needed because
      // startsWithPattern lowercases only the checked text when the pattern has no wildcard.
      String[] keywords = HIGHTLIGHT_KEYWORDS;
      if(keywords != null )
      {
        for(int i = 0; i < keywords.length; i++)
        {
          // A keyword that is just one '"' is kept as it is.
          if(keywords[i].length() > 1 && keywords[i].startsWith("\"") && keywords[i].endsWith("\""))
            keywords[i] = keywords[i].substring(1,keywords[i].length() - 1);
          keywords[i] = keywords[i].toLowerCase();
        }
      }

      Analyzer analyzer = new StandardAnalyzer();
      
      StringBuffer out = new StringBuffer();
      int htmlTextLength = htmlText.length();
      // The tokens are used only for their term text and their start and end offsets into
      // htmlText. One Token instance is passed back into each next call.
      TokenStream tokenStream = analyzer.tokenStream(null, new StringReader(htmlText));
      Token token = new Token();
      token = tokenStream.next(token);
      // startPos marks where highlighting may begin: only tokens that start after it are
      // considered.
      int startPos = htmlText.indexOf("</head>");
      if(startPos < 0)
        startPos = htmlText.indexOf("</HEAD>");
      if(startPos < 0)
      {
        startPos = 0;
      }
      else
      {
        // Moves startPos onto the '>' of the closing head tag, e.g. a tag found at index 100 gives
        // startPos 106.
        startPos += ("</HEAD>".length() -1);
      }
      // With no head tag, startPos is set just past the '>' of the html start tag. If that tag
      // sits at index 0, the indexOf result is not above 0, so startPos stays 0.
      if(startPos == 0)
      {
        startPos = htmlText.indexOf("<html");
        if(startPos < 0)
          startPos = htmlText.indexOf("<HTML");
        if(startPos > 0)
        {
          startPos = htmlText.indexOf('>',startPos) + 1;
        }
      }
      int outBufIndex = 0;
      while(token != null)
      {
        // Skips tokens that begin inside text already written, such as pieces of a link URL that
        // was just replaced.
        if(outBufIndex > token.startOffset()) //find next token
        {
          token = tokenStream.next(token);
          continue;
        }
        out.append(htmlText.substring(outBufIndex ,token.startOffset()));
        boolean needHighlight = false;
        String tokenText = token.term();
        boolean isPKBImgLink,isPKBFileLink;
        isPKBImgLink = isPKBFileLink = false;
        if(tokenText.compareTo("pkb") == 0)
        {
          if(token.endOffset() + "://img/".length() < htmlTextLength )
          {
            String test = htmlText.substring(token.endOffset(),token.endOffset() + "://img/".length());
            if(test.compareTo("://img/") == 0 || test.compareTo("://img?") == 0 )
              isPKBImgLink = true;
          }
          if(token.endOffset() + "://file/".length() < htmlTextLength)
          {
            String test = htmlText.substring(token.endOffset(),token.endOffset() + "://file/".length());
            if(test.compareTo("://file/") == 0 || test.compareTo("://file?") == 0 )
              isPKBFileLink = true;
          }
        }
        else if(tokenText.compareTo("res") == 0)
        {
          if(token.endOffset() + "://pkb/img?".length() < htmlTextLength )
          {
            String test = htmlText.substring(token.endOffset(),token.endOffset() + "://pkb/img?".length());
            if(test.compareTo("://pkb/img/") == 0 || test.compareTo("://pkb/img?") == 0 )
              isPKBImgLink = true;
          }
          if( token.endOffset() + "://pkb/file?".length() < htmlTextLength)
          {
            String test = htmlText.substring(token.endOffset(),token.endOffset() + "://pkb/file?".length());
            if(test.compareTo("://pkb/file/") == 0 || test.compareTo("://pkb/file?") == 0 )
              isPKBFileLink = true;
          }
        }
        // A link is rewritten only when the nearest angle bracket before it is '<' and the nearest
        // after it is '>', i.e. it sits inside a tag such as an img src attribute. The backward
        // scan has no lower bound, so with no bracket before the token charAt throws and the outer
        // catch returns the page unchanged.
        if(isPKBImgLink || isPKBFileLink)// check the link is inside a tag
        {
          int pos1 = token.startOffset() - 1;
          char ch;
          char tag1 = ' ';
          while(true)
          {
            ch = htmlText.charAt(pos1);
            if(ch == '<' || ch == '>')
              break;
            pos1--;
          }
          pos1++;
          tag1 = ch;
          int pos2 = token.endOffset();
          char tag2 = ' ';
          while(pos2 < htmlTextLength)
          {
            char ch1 = htmlText.charAt(pos2);
            if(ch1 == '<' || ch1 == '>')
            {
              tag2 = ch1;
              break;
            }
            pos2++;
          }
          if(tag1 == '<' && tag2 == '>')
          {
            // The URL runs from the token start to the first space, tab, angle bracket, double
            // quote or backtick.
            String url =  getNextTokenUntilChar(htmlText,
                    token.startOffset(), new char[]{' ','\t','<','>','"','`'});
            processPKBFileLink(out,url);
            outBufIndex = token.startOffset() + url.length();
          }            
        }
        
        // Skips on when the link rewrite has already copied past this token.
        if(outBufIndex > token.startOffset()) //find next token
        {
          token = tokenStream.next(token);
          continue;
        }
        
        if(keywords != null && keywords.length > 0)
        {
          if(token.startOffset() > startPos)
          {
            // Check the token is in the text between tags, not inside a tag
            int pos1 = token.startOffset() - 1;
            char ch;
            char tag1 = ' ';
            // The backward scan stops at startPos, so a token with no bracket between it and
            // startPos keeps tag1 as a space and is not highlighted.
            while(pos1 >= startPos)
            {
              ch = htmlText.charAt(pos1);
              if(ch == '<' || ch == '>')
              {
                pos1++;
                tag1 = ch;
                break;
              }
              pos1--;
            }

            int pos2 = token.endOffset();
            char tag2 = ' ';
            while(pos2 < htmlTextLength)
            {
              char ch1 = htmlText.charAt(pos2);
              if(ch1 == '<' || ch1 == '>')
              {
                tag2 = ch1;
                break;
              }
              pos2++;
            }
            boolean insidePre = false;
            // A token whose following tag is a closing pre tag, matched without regard to case, is
            // left unhighlighted.
            if(tag2 == '<')
            {
              if ( pos2 + 6 < htmlTextLength && htmlText.substring(pos2, pos2+6).compareToIgnoreCase("</pre>") == 0)
                insidePre = true;
            }
            // Highlights only tokens lying in text between a '>' and a '<', never inside tag
            // markup.
            if(tag1 == '>' && tag2 == '<' && !insidePre)
            {
              needHighlight = true;
            }
          }
        }
        if(needHighlight)
        {
          out.append(highlightString(htmlText.substring(token.startOffset(),token.endOffset()), keywords));
        }
        else
        {
          out.append(htmlText.substring(token.startOffset(),token.endOffset()));
        }
        outBufIndex = token.endOffset();
        token = tokenStream.next(token);
      }
      // Copies whatever follows the last token.
      out.append(htmlText.substring(outBufIndex ,htmlTextLength));
      return out.toString();
    }
    catch(Exception ex)
    {
      // Any exception, including an out-of-range index from the scans above, yields the input HTML
      // unchanged.
      return htmlText;
    }
  }

  /**
   * Writes the path that PKBFileLink gives for the URL in place of the URL text.
   */
  protected void processPKBFileLink(StringBuffer out, String url) 
  {
    PKBFileLink link  = new PKBFileLink(url);
    out.append(link.getFinalPath());
  }

  /**
   * Returns startPos unchanged when only spaces, tabs or line ends follow.
   */
  private static int  _nextNonSpaceCharPos(String str,int startPos)
  {
    // Returns the index of the first character that is not a space, tab, carriage return or line
    // feed.
    if(startPos < str.length())
    {
      for(int pos = startPos; pos < str.length(); pos++)
      {
        char ch =  str.charAt(pos);
        if(ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r')
          return pos;
      }
    }
    return startPos;
  }

  /**
   * Detect the input content is a HTML file or not?
   * @param content input content for check
   * @return true if HTML, false is not HTML
   */
  public static boolean isHTML(String content)
  {
    boolean isHTML = false;
    // A leading html tag in exactly lower or upper case is accepted at once. Otherwise the code
    // steps past leading white space, an XML declaration and a DOCTYPE, e.g. "  <?xml
    // ...?>\n<!DOCTYPE html>\n<Html>" ends at the html tag.
    if(content.startsWith("<html") || content.startsWith("<HTML"))
      isHTML = true;
    else
    {
      int startPos = 0;
      startPos = _nextNonSpaceCharPos(content,startPos);
      if(content.startsWith("<?xml", startPos))
      {
        int pos = content.indexOf("?>", startPos + "<?xml".length());
        // The +2 skips "?>"; white space after it is skipped below.
        if(pos > 0)
          startPos = pos + 2;
      }
      startPos = _nextNonSpaceCharPos(content,startPos);
      if(content.startsWith("<!DOCTYPE", startPos))
      {
        int pos = content.indexOf(">", startPos + "<!DOCTYPE".length());
        if(pos > 0)
          startPos = pos + 1;
      }
      startPos = _nextNonSpaceCharPos(content,startPos);
      // The next five characters are compared after lowercasing, so mixed-case tags such as
      // "<Html" pass. At least one more character must follow them.
      if( startPos + 5 < content.length())
        if(content.substring(startPos, startPos+5).toLowerCase().compareTo("<html") == 0)
          isHTML = true;    
    }
    return isHTML;
  }
}
