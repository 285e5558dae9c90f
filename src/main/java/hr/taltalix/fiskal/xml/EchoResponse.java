/*
 * Builds the reply to an echo request by copying the text of the request's first tns:EchoRequest
 * element into a new Echo element under the answer's Response element; toString gives a label plus
 * any error code.
 */
package hr.taltalix.fiskal.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EchoResponse extends Response {
    public final static String TAG = "tns:EchoResponse";

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public XmlRecord createAnswer(Request request) {
        XmlRecord xml = createXml(request);
        // This empty default keeps the Echo element in the answer, blank, when the request has no
        // tns:EchoRequest.
        String echoString = "";
        Node echo = request.getDocument().getElementsByTagName("tns:EchoRequest").item(0);
        if (echo!=null)
            echoString = echo.getTextContent();
        Node nodeResponse = xml.getDocument().getElementsByTagName("Response").item(0);
        Element element = xml.getDocument().createElement("Echo");
        element.setTextContent(echoString);
        nodeResponse.appendChild(element);
        return  xml;
    }

    @Override
    public String toString() {
        String string = "tns:EchoRequest: ";
        if (hasError())
           string = string + " greška :" + getErrorCode();
        return string;
    }
}
