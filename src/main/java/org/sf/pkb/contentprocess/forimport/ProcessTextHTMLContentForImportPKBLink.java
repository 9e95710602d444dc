package org.sf.pkb.contentprocess.forimport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.sf.pkb.contentprocess.ProcessTextContent;
import org.sf.pkb.link.PKBLink;

public class ProcessTextHTMLContentForImportPKBLink extends ProcessTextContent {
    
    /**
     * Maps an ID found in a source link to its new ID. A link whose ID is absent from the map is
     * written unchanged.
     */
    public HashMap<Integer, Integer> OLD_NEW_ID_MAP = new HashMap<Integer, Integer>();
    
    @Override
    public String process(String src) throws Exception { 
        // Null or whitespace-only input is returned as is, without any added line separator.
        if ((src == null) || (src.trim().length() == 0)) { return src; }
        
        StringBuffer out = new StringBuffer();
        
        BufferedReader reader = new BufferedReader(new StringReader(src));
        
        String line = null;
        
        String[] keywords = HIGHTLIGHT_KEYWORDS;
        
        // Normalizes the shared HIGHTLIGHT_KEYWORDS array in place: a quoted "Foo Bar" becomes foo
        // bar. Later calls therefore see already-stripped values.
        if (keywords != null) {
            for (int i=0; i<keywords.length; i++) {
                if (keywords[i].length() > 1 && keywords[i].startsWith("\"") && keywords[i].endsWith("\"")) {
                    keywords[i] = keywords[i].substring(1, keywords[i].length()-1);
                }
                keywords[i] = keywords[i].toLowerCase();
            }
        }
        
        try {
            while ((line = reader.readLine()) != null) {             
               
                for (int i=0; i<line.length();) {
                    String token = null;
                    
                    char ch = line.charAt(i);
                 
                    // A link can only begin at a p or r. The short token check runs first, and
                    // only then is the URL read up to a space, tab, angle bracket, double quote or
                    // backtick.
                    if ((ch == 'P') || (ch == 'p')) {
                        token = getNextToken(line, i);
                        if (token.toLowerCase().startsWith("pkb://")) {
                            String url = getNextTokenUntilChar(line, i, new char[]{' ', '\t', '<', '>', '"', '`'});
                            if (PKBLink.match(url)) {
                                int len = processPKBLink(out, url, keywords);
                                // Jumps past the consumed URL; continue prevents its first
                                // character from also being copied.
                                i += len;
                                continue;
                            }
                        }
                    }
                    
                    if ((ch == 'R') || (ch == 'r')) {
                        token = getNextToken(line, i);
                        if (token.toLowerCase().startsWith("res://pkb/")) {
                            String url = getNextTokenUntilChar(line, i, new char[]{' ', '\t', '<', '>', '"', '`'});
                            if (PKBLink.match(url)) {
                                int len = processPKBLink(out, url, keywords);
                                i += len;
                                continue;
                            }
                        }
                    }
                    
                    // Characters that do not start a matched link are copied verbatim.
                    out.append(ch);
                    i++;
                }
                // readLine removes line endings, so every line, the last included, gets the
                // platform separator.
                out.append(System.getProperty("line.separator"));
            }
        } catch(IOException ex) {
            ex.printStackTrace();
        }
        
        return out.toString();
    }
    
    @Override
    protected int processPKBLink(StringBuffer out, String token, String[] keywords) {
        try {
            PKBLink link = new PKBLink(token);
            
            String processedLink = token;
            // Only id is rebuilt into the link. For example, id=5 with 5 mapped to 12 yields
            // protocol, path and ?id=12, and any other parameters are dropped.
            if (link.getQueryMap().containsKey("id")) {
                // A non-numeric id throws here, and the catch then writes the original token.
                Integer oldID = new Integer(link.getQueryMap().get("id"));
                Integer newID = OLD_NEW_ID_MAP.get(oldID);
                if (newID != null) {
                    processedLink = link.getProtocol()+link.getPath()+"?id="+newID;
                }
            }
            
            out.append(processedLink);
            
            // the caller advances through the source line, so report the consumed input length
            return token.length();
        } catch(Exception ex) {
            out.append(token);
            return token.length();
        }
    }

}
