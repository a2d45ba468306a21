package com.fentelor.messaging;

import com.fentelor.datatypes.QName;
import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.util.Namespaces;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A class to represent a SOAP Fault. This is immutable.
 */
public class SOAPFault
{
  /**
   * Fault code constants. CLIENT and SERVER are in the SOAP 1.1 envelope namespace, and SENDER and
   * RECEIVER are in the 1.2 one. Stored codes are normalized to the 1.2 constant objects
   * themselves, so toXML can compare them by identity.
   */
  public static final QName CLIENT = new QName(Namespaces.SOAPENV.getUri(),
                                               Namespaces.SOAPENV.getPrefix(),
                                               "Client");
  public static final QName SERVER = new QName(Namespaces.SOAPENV.getUri(),
                                               Namespaces.SOAPENV.getPrefix(),
                                               "Server");
  public static final QName SENDER = new QName(Namespaces.SOAPENV_1_2.getUri(),
                                               Namespaces.SOAPENV_1_2.getPrefix(),
                                               "Sender");
  public static final QName RECEIVER
    = new QName(Namespaces.SOAPENV_1_2.getUri(),
                Namespaces.SOAPENV_1_2.getPrefix(),
                "Receiver");

  private QName code;
  private String string;
  private String actor;
  private Element detail;

  /**
   * Builds a fault from its parts. If detail is a SOAP 1.1 "detail" wrapper, it is replaced by its
   * first element child, or by null if it has none. Any other element is kept as given.
   */
  public SOAPFault(QName code, String string, String actor, Element detail)
  {
    // Unwrap from "detail"?
    if (detail != null)
    {
      DOMCursor c = new DOMCursor(detail);
      if (c.atElement(SOAPMessage.VERSION_1_1, "detail"))
      {
        if (c.moveToChild(Node.ELEMENT_NODE))
          detail = c.getElement();
        else
          detail = null;
      }
    }

    // Normalize code
    this.code = normalizeFaultCode(code);
    // string and actor are stored as given, null included.
    this.string = string;
    this.actor = actor;
    this.detail = detail;
  }


  /**
   * Construct from a DOMCursor representing a SOAP fault.
   */
  SOAPFault(DOMCursor c)
  {
    // Only the local name is checked here. The namespace then selects the 1.1 or 1.2 layout below,
    // and any other namespace is rejected.
    if (!"Fault".equals(c.getLocalName()))
      throw new IllegalArgumentException("Not a SOAP Fault element");
    String NS = c.getNamespaceURI();
    if (SOAPMessage.VERSION_1_1.equals(NS))
    {
      // The children of a 1.1 Fault are unqualified; the envelope-qualified form is read too.
      // Get fault code
      if (!c.moveToChild(null, "faultcode") && !c.moveToChild(NS, "faultcode"))
        throw new IllegalArgumentException("SOAP Fault has no faultcode");
      // The faultcode text is a prefixed name resolved against the namespaces in scope there. A
      // 1.1 Client or Server code is therefore stored as SENDER or RECEIVER.
      code = normalizeFaultCode(c.getQNameInContext(c.getText().trim()));
      c.moveToParent();
      // Get fault string
      if (c.moveToChild(null, "faultstring") || c.moveToChild(NS, "faultstring"))
      {
        // faultstring is optional in this branch, so string may stay null for a 1.1 fault.
        string = c.getText().trim();
        c.moveToParent();
      }
      // Get fault actor if present
      if (c.moveToChild(null, "faultactor") || c.moveToChild(NS, "faultactor"))
      {
        actor = c.getText().trim();
        c.moveToParent();
      }
      // Get fault detail if present
      if (c.moveToChild(null, "detail") || c.moveToChild(NS, "detail"))
      {
        // Only the first element child of detail is kept. toXML writes it back together with every
        // element sibling that follows it.
        if (c.moveToChild(Node.ELEMENT_NODE))
        {
          detail = c.getElement();
          c.moveToParent();
        }
        c.moveToParent();
      }
    }
    else if (SOAPMessage.VERSION_1_2.equals(NS))
    {
      // Get fault code
      if (c.moveToChild(NS, "Code"))
      {
        if (c.moveToChild(NS, "Value"))
        {
          code = normalizeFaultCode(c.getQNameInContext(c.getText().trim()));
          c.moveToParent();
        }
        c.moveToParent();
      }
      // Unlike the 1.1 branch, a 1.2 fault without Code/Value or Reason/Text is rejected.
      if (code == null)
        throw new IllegalArgumentException("SOAP Fault has no Code/Value");
      // Get fault string
      if (c.moveToChild(NS, "Reason"))
      {
        if (c.moveToChild(NS, "Text"))
        {
          // Only the first Text under Reason is read, and any further Text elements are ignored.
          string = c.getText().trim();
          c.moveToParent();
        }
        c.moveToParent();
      }
      if (string == null)
        throw new IllegalArgumentException("SOAP Fault has no Reason/Text");
      // Get fault role if present
      if (c.moveToChild(NS, "Role"))
      {
        // The 1.2 Role is stored in the same field as the 1.1 faultactor.
        actor = c.getText().trim();
        c.moveToParent();
      }
      // Get fault detail if present
      if (c.moveToChild(NS, "Detail"))
      {
        if (c.moveToChild(Node.ELEMENT_NODE))
        {
          detail = c.getElement();
          c.moveToParent();
        }
        c.moveToParent();
      }
    }
    else
      throw new IllegalArgumentException("SOAP Fault has unknown namespace: "
                                          + NS);
  }


  ///////////////////////////////////////////////////////////////////////
  // Configuration
  ///////////////////////////////////////////////////////////////////////

  /**
   * Normalize a QName to one of the well-known fault codes ("sender" or
   * "receiver") used by SOAP version 1.2.
   */
  private QName normalizeFaultCode(QName code)
  {
    // Maps either version's client or server code onto the 1.2 constant object itself, which is
    // what later identity checks rely on. Any other code, null included, is returned unchanged.
    if (SENDER.equals(code)||CLIENT.equals(code))
      return SENDER;
    else if (RECEIVER.equals(code)||SERVER.equals(code))
      return RECEIVER;
    else
      return code;
  }


  ///////////////////////////////////////////////////////////////////////
  // Serialization
  ///////////////////////////////////////////////////////////////////////

  /**
   * Create a SOAP Fault with elements under a DOMWriteCursor, using
   * SOAP version 1.1 unless the cursor is positioned in a SOAP message.
   */
  public void toXML(DOMWriteCursor c)
  {
    // When the cursor is not inside a SOAP namespace, the 1.1 layout is written.
    toXML(c, SOAPMessage.VERSION_1_1);
  }


  /**
   * Create a SOAP Fault with elements under a DOMWriteCursor. If the
   * namespace at the current cursor position is SOAPMessage.VERSION_1_1
   * or SOAPMessage.VERSION_1_2, that version determines the format of
   * the SOAP Fault. Otherwise the "defaultVersion" parameter is used.
   */
  public void toXML(DOMWriteCursor c, String defaultVersion)
  {
    // Prepare namespace
    String PREFIX = Namespaces.SOAPENV.getPrefix();
    // This is the namespace of the element the cursor is on, and the Fault is added as its child.
    // A cursor on a SOAP Body therefore yields a fault of that Body's version.
    String uri = c.getNamespaceURI();
    String NS;
    if (SOAPMessage.VERSION_1_1.equals(uri)
        || SOAPMessage.VERSION_1_2.equals(uri))
    {
      // Take version from document
      NS = uri;
    }
    else
    {
      // Use default version
      NS = defaultVersion;
    }
    // Produce appropriately-formatted SOAP Fault
    DOMWriteCursor node;
    if (SOAPMessage.VERSION_1_1.equals(NS))
    {
      // Create Fault with use of specified version
      c = c.addUnder(NS, PREFIX, "Fault");

      // faultcode
      node = c.addUnder(null, null, "faultcode");
      // Normalize code to SOAP 1.1 form
      QName wireCode;
      // code holds the SENDER or RECEIVER object after normalization, so identity is enough to map
      // it back to the 1.1 Client or Server name.
      if (code == SENDER) // Deliberate object equality
        wireCode = CLIENT;
      else if (code == RECEIVER) // Deliberate object equality
        wireCode = SERVER;
      else
        wireCode = code;
      node.setText(wireCode.toString());
      // Declares the code's prefix on faultcode so the prefixed text resolves when it is read
      // back.
      node.setNamespace(wireCode.getNamespacePrefix(),
                        wireCode.getNamespaceURI());

      // faultstring
      node = c.addUnder(null, null, "faultstring");
      node.setText(string);

      // faultactor
      if (actor != null)
      {
        node = c.addUnder(null, null, "faultactor");
        node.setText(actor);
      }

      // detail
      if (detail != null)
      {
        node = c.addUnder(null, null, "detail");
        DOMCursor detailCursor = new DOMCursor(detail);
        // Copy detail element and its following siblings
        do
        {
          // Copies the detail element and each following element sibling in its parent.
          node.copyUnder(detailCursor);
        }
        while (detailCursor.moveToSibling(Node.ELEMENT_NODE)) ;
      }
    }
    else if (SOAPMessage.VERSION_1_2.equals(NS))
    {
      // Produce SOAP 1.2 formatted Fault
      c = c.addUnder(NS, PREFIX, "Fault");

      // Code
      node = c.addUnder(NS, PREFIX, "Code");
      node = node.addUnder(NS, PREFIX, "Value");
      // Normalize code to SOAP 1.2 form
      QName wireCode;
      if (code == CLIENT) // Deliberate object equality
        wireCode = SENDER;
      else if (code == SERVER) // Deliberate object equality
        wireCode = RECEIVER;
      else
        wireCode = code;
      node.setText(wireCode.toString());
      node.setNamespace(wireCode.getNamespacePrefix(),
                        wireCode.getNamespaceURI());

      // Reason
      node = c.addUnder(NS, PREFIX, "Reason");
      node = node.addUnder(NS, PREFIX, "Text");
      node.setText(string);
      // Reason/Text always carries xml:lang="en".
      node.setAttribute(Namespaces.XML.getUri(), Namespaces.XML.getPrefix(),
                        "lang", "en");

      // faultactor - becomes "Role"
      if (actor != null)
      {
        // actor is written as the 1.2 Role element.
        node = c.addUnder(NS, PREFIX, "Role");
        node.setText(actor);
      }

      // detail
      if (detail != null)
      {
        node = c.addUnder(NS, PREFIX, "Detail");
        DOMCursor detailCursor = new DOMCursor(detail);
        // Copy detail element and its following siblings
        do
        {
          node.copyUnder(detailCursor);
        }
        while (detailCursor.moveToSibling(Node.ELEMENT_NODE)) ;
      }
    }
    else
      throw new IllegalArgumentException("SOAP Fault has unknown namespace: "
                                          + NS);
  }


  ///////////////////////////////////////////////////////////////////////
  // Accessors
  ///////////////////////////////////////////////////////////////////////

  public QName getFaultCode()
  {
    return code;
  }

  public String getFaultString()
  {
    return string;
  }

  public String getFaultActor()
  {
    return actor;
  }

  public Element getFaultDetail()
  {
    return detail;
  }
}
