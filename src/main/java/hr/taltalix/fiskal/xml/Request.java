/*
 * Abstract XML record whose subclasses fill it in prepareRequest, which may throw a signing
 * exception.
 */
package hr.taltalix.fiskal.xml;

public abstract  class Request extends XmlRecord
{
    public abstract void prepareRequest() throws XmlRecordSignException;
    @Override
    public abstract String toString();

}
