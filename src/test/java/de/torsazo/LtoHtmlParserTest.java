/*
 * Checks LtoHtmlParser.getPageCount on small fragments: a count of pages, zero when there is no
 * pagination, and an exception for a malformed index.
 */
package de.torsazo;

import static org.junit.Assert.assertEquals;

import de.torsazo.exceptions.LtoNewsParseException;
import de.torsazo.util.LtoHtmlParser;

import org.junit.Test;

public class LtoHtmlParserTest {

    @Test
    public void pageCountIsTheNumberAfterTheSlashOrZeroWithoutPagination() throws Exception {
        LtoHtmlParser parser = LtoHtmlParser.getInstance();
        assertEquals(12, parser.getPageCount("<div><span class=\"rte_pagination_index\">1/12</span></div>"));
        assertEquals(0, parser.getPageCount("<div><p>eine Seite</p></div>"));
        try {
            // Spaces around the slash make the index unreadable, so the parser must throw rather
            // than return a count.
            parser.getPageCount("<span class=\"rte_pagination_index\">1 / 3</span>");
            throw new AssertionError("no LtoNewsParseException");
        } catch (LtoNewsParseException expected) {
        }
    }
}
