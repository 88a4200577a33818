/*
 * Checks the digital signatures in a PDF against a caller-supplied set of X.509 certificates and
 * returns the outcome as a pretty-printed UTF-8 XML document in a byte array. The public overloads
 * turn file paths, streams or byte arrays into streams and delegate, so every call ends in the
 * byte-array/stream variant. That variant loads the certificates into an in-memory key store,
 * reads the PDF's signature fields and sets an overall status. It then adds one signature element
 * per field, each built by verifySpecifiedSignature. Streams an overload opens itself are closed
 * in its finally block, while streams passed in by the caller are left open.
 */
package com.alraren.digitalsignature;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * <p>
 * This class implements the function of verify PDF document signature and signer.
 * </p>
 * 
 */
public class VerifyPdf {

    /** add security provider */
    static {
        // Registered once when the class loads, because verifySpecifiedSignature asks iText to
        // verify signatures with the provider named "BC".
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * <p>
     * 此方法实现核实PDF文档签章和签章者的功能。
     * </p>
     *
     * @param pdf
     *            待核实的PDF文件路径名
     * @param chain
     *            对它进行核实的公钥证书(链)路径名
     */
    public static byte[] verifySignature(String pdf, String chain)
            throws Exception {
        // Both streams are opened here and closed in finally. If opening the chain file fails, the
        // PDF stream is already open and still gets closed.
        InputStream pdfStream = null;
        InputStream chainStream = null;
        byte[] result = null;
        try {
            pdfStream = new FileInputStream(pdf);
            chainStream = new FileInputStream(chain);
            result = verifySignature(pdfStream, chainStream);
        } catch (Exception e) {
            throw e;
        } finally {
            if (pdfStream != null) {
                pdfStream.close();
            }
            if (chainStream != null) {
                chainStream.close();
            }
        }
        return result;
    }

    public static byte[] verifySignature(String pdf, InputStream chain)
            throws Exception {
        // Only the PDF stream opened here is closed; the caller's chain stream stays open.
        InputStream pdfStream = null;
        byte[] result = null;
        try {
            pdfStream = new FileInputStream(pdf);
            result = verifySignature(pdfStream, chain);
        } catch (Exception e) {
            throw e;
        } finally {
            if (pdfStream != null) {
                pdfStream.close();
            }
        }
        return result;
    }

    public static byte[] verifySignature(String pdf, byte[] chain)
            throws Exception {
        InputStream pdfStream = null;
        InputStream chainStream = null;
        byte[] result = null;
        try {
            pdfStream = new FileInputStream(pdf);
            // The certificate bytes are wrapped in a stream so the stream-based overload can parse
            // them.
            chainStream = new ByteArrayInputStream(chain);
            result = verifySignature(pdfStream, chainStream);
        } catch (Exception e) {
            throw e;
        } finally {
            if (pdfStream != null) {
                pdfStream.close();
            }
            if (chainStream != null) {
                chainStream.close();
            }
        }
        return result;
    }

    /**
     * The caller owns the PDF stream and must close it; only the chain file stream is closed here.
     */
    public static byte[] verifySignature(InputStream pdf, String chain)
            throws Exception {
        InputStream chainStream = null;
        byte[] result = null;
        try {
            chainStream = new FileInputStream(chain);
            result = verifySignature(pdf, chainStream);
        } catch (Exception e) {
            throw e;
        } finally {
            if (chainStream != null) {
                chainStream.close();
            }
        }
        return result;
    }

    public static byte[] verifySignature(InputStream pdf, byte[] chain)
            throws Exception {
        // Only the wrapper over the certificate bytes is closed; the caller's PDF stream stays
        // open.
        InputStream chainStream = null;
        byte[] result = null;
        try {
            chainStream = new ByteArrayInputStream(chain); 
            result = verifySignature(pdf, chainStream);
        } catch (Exception e) {
            throw e;
        } finally {
            if (chainStream != null) {
                chainStream.close();
            }
        }
        return result;
    }

    public static byte[] verifySignature(InputStream pdf, InputStream chain)
            throws Exception {
        // The whole PDF is buffered in memory because the byte-array overload compares the signed
        // revision byte by byte with the complete file.
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            int n;
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((n = pdf.read(buff)) != -1) {
                bos.write(buff, 0, n);
            }
            // Returns from inside try; the finally block still runs and closes the buffer.
            return verifySignature(bos.toByteArray(), chain);

        } catch (IOException e) {
            throw e;

        } finally {
            if (bos != null) {
                bos.close();
            }
        }
    }

    public static byte[] verifySignature(byte[] pdf, String chain)
            throws Exception {
        InputStream chainStream = null;
        InputStream pdfStream = null;
        byte[] result = null;
        try {
            // Both streams here are created from the arguments and are closed in finally, in
            // reverse order of creation.
            pdfStream = new ByteArrayInputStream(pdf);
            chainStream = new FileInputStream(chain);
            result = verifySignature(pdfStream, chainStream);
        } catch (Exception e) {
            throw e;
        } finally {
            if (chainStream != null) {
                chainStream.close();
            }
            if (pdfStream != null) {
                pdfStream.close();
            }
        }

        return result;
    }

    public static byte[] verifySignature(byte[] pdf, byte[] chain)
            throws Exception {
        InputStream chainStream = null;
        InputStream pdfStream = null;
        byte[] result = null;
        try {
            pdfStream = new ByteArrayInputStream(pdf);
            chainStream = new ByteArrayInputStream(chain);
            result = verifySignature(pdfStream, chainStream);
        } catch (Exception e) {
            throw e;
        } finally {
            if (chainStream != null) {
                chainStream.close();
            }
            if (pdfStream != null) {
                pdfStream.close();
            }
        }

        return result;
    }

    /**
     * Builds the report in three steps: load the trusted certificates into a key store, set the
     * status from the signature fields, then append each signature's details. Any failure aborts
     * the whole report and the exception propagates to the caller.
     */
    public static byte[] verifySignature(byte[] pdf, InputStream chain)
            throws Exception {
        PdfReader reader = null;
        Document document = null;
        XMLWriter writer = null;
        ByteArrayOutputStream bos = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            // The chain may hold one certificate or several; each one found becomes a trusted
            // entry.
            Collection col = cf.generateCertificates(chain);
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty key store, which must be initialised
            // before entries can be added.
            ks.load(null, null);
            Iterator it = col.iterator();
            while (it.hasNext()) {
                X509Certificate cert = (X509Certificate) it.next();
                // The alias is the certificate serial number in base 36; for example, serial 255
                // becomes "73" (7×36+3). Two certificates with the same serial share an alias, so
                // the later one replaces the earlier.
                ks.setCertificateEntry(cert.getSerialNumber().toString(36),
                        cert);
            }
            reader = new PdfReader(pdf);
            AcroFields af = reader.getAcroFields();
            List<String> names = af.getSignatureNames();
            document = DocumentHelper.createDocument();
            document.setXMLEncoding("utf-8");
            Element verificationElement = document.addElement("verification");
            document.setRootElement(verificationElement);
            // status
            Element statusElement = verificationElement.addElement("status");
            // Status rules: no signature fields gives "unsigned", and more than one field gives
            // "modified" whatever the content. With exactly one field, the bytes covered by that
            // signature's revision are compared with the whole file. The status is "original" only
            // if they are identical, meaning nothing was appended after signing.
            if (names.size() == 0) {
                statusElement.setText("unsigned");
            } else if (names.size() > 1) {
                statusElement.setText("modified");
            } else {
                InputStream revisionStream = null;
                ByteArrayOutputStream tempOs = null;
                try {
                    // get the checked signature revision stream
                    revisionStream = af.extractRevision(names.get(0));
                    tempOs = new ByteArrayOutputStream();
                    byte[] buff = new byte[1024];
                    int n = 0;
                    while ((n = revisionStream.read(buff)) != -1) {
                        tempOs.write(buff, 0, n);
                    }
                    tempOs.close();
                    byte[] revision = tempOs.toByteArray();
                    // A length mismatch settles the result without a byte scan. For example, a
                    // 10,000-byte file whose signed revision is 9,500 bytes is "modified".
                    if (revision.length != pdf.length) {
                        statusElement.setText("modified");
                    } else {
                        boolean same = true;
                        int length = revision.length;
                        // The scan stops at the first differing byte.
                        for (int i = 0; i < length; i++) {
                            if (pdf[i] != revision[i]) {
                                same = false;
                                break;
                            }
                        }
                        if (same) {
                            statusElement.setText("original");
                        } else {
                            statusElement.setText("modified");
                        }
                    }

                } catch (IOException e) {
                    throw e;
                } finally {
                    if (revisionStream != null) {
                        revisionStream.close();
                    }
                    if (tempOs != null) {
                        tempOs.close();
                    }
                }
            }
            // signatures
            Element signaturesElement = verificationElement.addElement("signatures");
            // Runs for every field, whatever the status, so an unsigned PDF yields an empty
            // signatures element.
            for (String name : names) {
                signaturesElement.add(verifySpecifiedSignature(af, name, ks));
            }
            
            //write to xml
            OutputFormat format = OutputFormat.createPrettyPrint();
            // The declared XML encoding and the writer's output encoding are both set to UTF-8 so
            // the two agree.
            format.setEncoding("utf-8");
            bos = new ByteArrayOutputStream();
            writer = new XMLWriter(bos, format);
            writer.write(document);
        } catch (Exception e) {
            throw e;
        } finally {
            // The reader, writer and buffer are closed even when an exception is rethrown.
            if (reader != null) {
                reader.close();
            }
            if (writer != null) {
                writer.close();
            }
            if (bos != null) {
                bos.close();
            }
        }
        // Closing a ByteArrayOutputStream has no effect, so its contents can still be read after
        // the finally block.
        return bos.toByteArray();
    }

    /**
     * Produces one signature element whose children always appear in a fixed order: name, subject,
     * contact, reason, location, signdate, issuer, modified, verify, coverwholedoc. A field that
     * cannot be verified throws, which aborts the whole report rather than skipping that one
     * signature.
     */
    private static Element verifySpecifiedSignature(AcroFields af,
            String signatureName, KeyStore ks) throws Exception {
        
        Element signatureElement = DocumentHelper.createElement("signature");
        // name
        Element nameElement = signatureElement.addElement("name");
        nameElement.setText(signatureName);
        // the specified signature contents.
        PdfPKCS7 pk = af.verifySignature(signatureName, "BC");
        if (pk == null) {
            throw new Exception(signatureName + " signature field is not exist");
        }
        // sign date
        Calendar cal = pk.getSignDate();
        // These are the certificates embedded in the signature. They are later checked against the
        // trusted key store as of the signing date held in cal.
        Certificate pkc[] = pk.getCertificates(); 

        //subject
        Element subjectElement = signatureElement.addElement("subject");
        subjectElement.setText(PdfPKCS7.getSubjectFields(pk
                .getSigningCertificate()).toString());
        //contact
        Element contactElement = signatureElement.addElement("contact");
        // Contact, reason and location are optional in a signature, so a null becomes empty text
        // instead of being passed to setText.
        contactElement.setText((pk.getSignName() == null ? "" : pk.getSignName()));
        //reason
        Element reasonElement = signatureElement.addElement("reason");
        reasonElement.setText((pk.getReason() == null ? "" : pk.getReason()));
        //location
        Element locationElement = signatureElement.addElement("location");
        locationElement.setText(pk.getLocation() == null ? "" : pk.getLocation());
        //signdate
        Element signdateElement = signatureElement.addElement("signdate");
        // Formatted with Date.toString, which uses the JVM's default time zone.
        signdateElement.setText(pk.getSignDate().getTime().toString());
        //issuer
        Element issuerElement = signatureElement.addElement("issuer");
        issuerElement.setText(pk.getSigningCertificate().getIssuerDN().getName());
        //modified
        Element modifiedElement = signatureElement.addElement("modified");
        // The text is the inverse of pk.verify(), so "false" means the signed content still
        // matches its digest.
        modifiedElement.setText(String.valueOf(! pk.verify()));
        //verify
        Object[] fails = PdfPKCS7.verifyCertificates(pkc, ks, null, cal);
        Element verifyElement = signatureElement.addElement("verify");
        if (fails == null) {
            verifyElement.setText("true");
        } else {
            verifyElement.setText("false");
        }
        //coverwholedoc
        Element coverElement = signatureElement.addElement("coverwholedoc");
        // Reports whether this signature's range reaches the end of the file, i.e. whether later
        // revisions were added.
        coverElement.setText(String.valueOf(af.signatureCoversWholeDocument(signatureName)));
        
        return signatureElement;
    }

    public static void main(String[] args) {
        try {
            // Both arguments are used only when at least two are given; with zero or one argument,
            // both built-in defaults apply.
            String pdf = args.length > 1 ? args[0] : "G:\\certify.pdf";
            String chain = args.length > 1 ? args[1] : "g:\\mykey.cer";
            byte[] xml = verifySignature(pdf, chain);
            // The UTF-8 XML bytes are decoded with the platform default charset for printing.
            System.out.println(new String(xml));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads the stream in 8192-byte chunks until end of stream and returns everything read. The
     * input stream is left open for its owner to close.
     */
    private static byte[] streamToByteArray(InputStream rangeStream) throws IOException {
        ByteArrayOutputStream bos = null;
        byte[] result = null;
        try {
            bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int c = -1;
            while ((c = rangeStream.read(buf)) != -1) {
                bos.write(buf, 0, c);
            }
            result = bos.toByteArray();
        } catch (IOException e) {
            throw e;
        } finally {
            if (bos != null) {
                bos.close();
            }
        }
        return result;
    }
}
