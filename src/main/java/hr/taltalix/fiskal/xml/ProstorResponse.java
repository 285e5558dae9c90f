/*
 * Builds the answer to a business-premises request by copying the request's tns:IdPoruke text into
 * it, and renders a reply as a one-line summary of message id, timestamp and error code.
 */
package hr.taltalix.fiskal.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ProstorResponse extends Response
{
    public final static String TAG = "tns:PoslovniProstorOdgovor";

    @Override
    public String getTag()
    {
        return TAG;
    }

    @Override
    public XmlRecord createAnswer(Request request)
    {
        XmlRecord xml = createXml(request);
        // Relies on createXml supplying a Response element; IdPoruke is added only for a present,
        // non-empty tns:IdPoruke.
        Node nodeResponse = xml.getDocument().getElementsByTagName("Response").item(0);
        Node node = request.getDocument().getElementsByTagName("tns:IdPoruke").item(0);
        if (node != null) {
            String content = node.getTextContent();
            if (!content.isEmpty()) {
                Element element = xml.getDocument().createElement("IdPoruke");
                element.setTextContent(content);
                nodeResponse.appendChild(element);
            }
        }
        return xml;
    }

    @Override
    public String toString()
    {
        String string = "tns:PoslovniProstorOdgovor: ";
        try {
            string = string + getDocument().getElementsByTagName("tns:IdPoruke").item(0).getTextContent() + " / ";
        }catch (Exception ignored){}

        // Each part has its own try, so a missing element or a value under eleven characters drops
        // only that part; the eleventh character is replaced by a space.
        try {
            String datumVrijeme = getDocument().getElementsByTagName("tns:DatumVrijeme").item(0).getTextContent() + " / ";
            string = string + datumVrijeme.substring(0, 10) + " " + datumVrijeme.substring(11);
        }catch (Exception ignored){}
        if (hasError())
            string = string + " / greška :" + getErrorCode();
        return string;
    }

}
