/*
 * Parses XML text or a stream whose root is ROWSET and turns each top-level ROW into an ordered
 * map from child element names to text, recursing into nested ROWSET elements. The string entry
 * point encodes to bytes and passes them to the stream entry point. That method parses with the
 * shared builder, selects rows through the compiled XPath and hands them to the recursive
 * converter. hasChild, isLeaf and getChild then navigate the result through the ROWSETn and
 * HASCHILD keys that the converter writes.
 */
package it.belvafen.xml.utils

import java.nio.charset.Charset
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.xpath.XPath
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathExpression
import javax.xml.xpath.XPathFactory
import org.w3c.dom.Document
import org.w3c.dom.Node
import org.w3c.dom.NodeList

/**
 * Trasforma un documento xml in un tree di map.
 *
 * esempio:
 *
 * <ROWSET>
 *   <ROW>
 *     <CAMPO1>a</CAMPO1>
 *     <CAMPO2></CAMPO2>
 *     <ROWSET>
 *       <ROW>
 *         <CAMPO1_1>a</CAMPO1_1>
 *         <CAMPO2_2>b</CAMPO2_2>
 *       </ROW>
 *     </ROWSET>
 *   </ROW>
 *   <ROW>
 *     <CAMPO1B>aavv</CAMPO1B>
 *     <ROWSET>
 *       <ROW>
 *         <CAMPO1_2>aa</CAMPO1_2>
 *         <CAMPO2_3>bb</CAMPO2_3>
 *         <CAMPO2_4></CAMPO2_4>
 *       </ROW>
 *       <ROW>
 *         <CAMPO1_2B>AA</CAMPO1_2B>
 *         <CAMPO2_4C>BB</CAMPO2_4C>
 *         <CAMPO2_4B></CAMPO2_4B>
 *       </ROW>
 *     </ROWSET>
 *   </ROW>
 * </ROWSET>
 *
 *
 *
 * Build struttura:
 *
 * entry(
 *   key: "ROW1", value: entry(
 *     key: "CAMPO1", value: "a"
 *     key: "CAMPO2", value: ""
 *     key: "ROWSET0", value: entry(
 *       key: "ROW1", value: entry(
 *         key: "CAMPO1_1", value: "a"
 *         key: "CAMPO2_2", value: "b"
 *       )
 *     )
 *     key: "@HASCHILD@", value: 0
 *   )
 *   key: "ROW2", value: entry(
 *     key: "CAMPO1B", value: "aavv"
 *     key: "ROWSET0", value: entry(
 *       key: "ROW1", value: entry(
 *         key: "CAMPO1_2", value: "aa"
 *         key: "CAMPO2_3", value: "bb"
 *         key: "CAMPO2_4", value: ""
 *       )
 *       key: "ROW2", value: entry(
 *         key: "CAMPO1_2B", value: "AA"
 *         key: "CAMPO2_4C", value: "BB"
 *         key: "CAMPO2_4B", value: ""
 *       )
 *     )
 *     key: "@HASCHILD@", value: 0
 *   )
 * )
 *
 *
 */
public class XmlDocumentToMap {
    public static final String ROWSET   = 'ROWSET'
    public static final String ROW      = 'ROW'
    public static final String HASCHILD = '@HASCHILD@'

    // factory senza risoluzione di entità e DTD esterni
    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance().with {
        // External entities and external DTDs are not loaded and XInclude is off, so parsing reads
        // only the given input; the closure returns the factory itself as the field value.
        setFeature('http://xml.org/sax/features/external-general-entities', false)
        setFeature('http://xml.org/sax/features/external-parameter-entities', false)
        setFeature('http://apache.org/xml/features/nonvalidating/load-external-dtd', false)
        setXIncludeAware(false)
        it
    }
    /**
     * One builder and one compiled expression are created per instance and reused by every parse
     * call.
     */
    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder()
    XPathFactory xpathFactory = XPathFactory.newInstance()


    // XPath delle righe di primo livello.
    XPath xpath = xpathFactory.newXPath()
    /**
     * Matches ROW elements directly under a root ROWSET; any other root gives an empty node list
     * and so an empty map.
     */
    XPathExpression expr = xpath.compile("/" + ROWSET + "/" + ROW)

    /**
     * Costruisce la struttura
     *
     * @param rowset
     * @return
     */
    LinkedHashMap<String, Object> readFirstLevelRowSet(String rowset) {
        // The string is encoded to UTF-8 bytes and parsed through the stream overload.
        byte[] bytes = rowset.getBytes(Charset.forName("UTF-8"))
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes)
        return readFirstLevelRowSet(bais)
    }

    /**
     * Costruisce la struttura
     *
     * @param rowset
     * @return la struttura, null in caso di errore
     */
    LinkedHashMap<String, Object> readFirstLevelRowSet(InputStream rowset) {
        try {
            Document doc = dBuilder.parse(rowset)

            // ora normalizza il documento
            doc.getDocumentElement().normalize()


            NodeList nList = expr.evaluate(doc, XPathConstants.NODESET)

            return analizeFirstLevelRowSet(nList)

        } catch (Exception e) {
            // Any parse or XPath failure prints the stack trace, and the method then yields null.
            return e.printStackTrace()
        }
    }

    /**
     * Converte le righe in map, con chiavi ROW1, ROW2, ... e ricorsione sui ROWSET annidati.
     *
     * @param nList
     * @return
     */
    LinkedHashMap<String, Object> analizeFirstLevelRowSet(NodeList nList) throws Exception{
        // Keys are the row's element name plus a 1-based count of element nodes only, so
        // whitespace text nodes do not use up numbers: three ROW elements give ROW1, ROW2, ROW3.
        LinkedHashMap retval = [:]
        int i = 0
        for (int temp = 0; temp < nList.getLength(); temp++) {

            Node nNode = nList.item(temp)

            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                LinkedHashMap rowmap = [:]
                Integer setn = 0
                nNode.childNodes.each { child ->
                    if (child.nodeName == ROWSET) {
                        // A nested ROWSET recurses on its children; HASCHILD is overwritten each
                        // time, so two nested sets give ROWSET0, ROWSET1 and HASCHILD 1.
                        rowmap.put(ROWSET + setn, analizeFirstLevelRowSet(child.childNodes))
                        rowmap.put(HASCHILD, setn)
                        setn++
                    }
                    else if (child.nodeName != "#text")
                        // Other children map their name to their full text content; an empty
                        // element gives an empty string, and a repeated name keeps only the last
                        // value.
                        rowmap.put(child.nodeName, child.textContent)
                }
                i++
                retval.put(getName(ROW, i, nNode), rowmap)
            }
        }
        return retval
    }

    private String getName(String radix, int ordinal, Node nd) {
        // With a node, the key uses the node's own name instead of radix.
        nd == null ? radix + ordinal.toString() : nd.getNodeName() + ordinal.toString()
    }

    boolean hasChild(Map rowMap) {
        // True only when the row had at least one nested ROWSET, because HASCHILD is written only
        // then.
        return rowMap.get(HASCHILD) != null
    }

    boolean isLeaf(Map rowMap) {
        return !hasChild(rowMap)
    }

    LinkedHashMap getChild(Map rowMap, int num) {
        // Returns null when the row has no nested set with that index.
        return rowMap.get(ROWSET + num)
    }

    private String getName(String radix, int ordinal) {
        // Builds the key from radix alone, e.g. ROW and 3 give ROW3.
        getName(radix, ordinal, null)
    }
}
