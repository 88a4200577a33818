/*
 * Tests drive VerifyPdf.verifySignature by building a one-page PDF in memory, signing it with a
 * key and chain read once from a PKCS12 resource, and parsing the returned UTF-8 XML report with
 * dom4j. Each report is checked for a top-level status and one signature element per signature,
 * holding name, subject, reason, location, modified, verify and coverwholedoc fields. The static
 * key, chain and cert are filled by loadKeystore before any test runs, so every helper that signs
 * depends on it. Files on disk come from a TemporaryFolder rule and last for one test only.
 */
package com.alraren.digitalsignature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VerifyPdfTest {

    /**
     * Written to the page uncompressed, so its bytes can be located in the signed file and
     * overwritten.
     */
    private static final String CONTENT = "Signed page content";

    private static PrivateKey key;
    private static Certificate[] chain;
    /**
     * Encoded form of the first certificate in the chain, passed to the verifier as the
     * certificate to check against.
     */
    private static byte[] cert;

    /**
     * Gives each test a fresh directory, deleted after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void loadKeystore() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = VerifyPdfTest.class.getResourceAsStream("/signer.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        key = (PrivateKey) ks.getKey("signer", "changeit".toCharArray());
        chain = ks.getCertificateChain("signer");
        // The first chain entry is the signer's own certificate, the one the signature was made
        // with.
        cert = chain[0].getEncoded();
    }

    /** A one-page PDF whose page content is left uncompressed, so its text can be found. */
    private static byte[] pdf() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        com.itextpdf.text.Document doc = new com.itextpdf.text.Document();
        // Compression level 0 keeps the content stream as plain text, so CONTENT appears verbatim
        // in the output bytes.
        PdfWriter.getInstance(doc, out).setCompressionLevel(0);
        doc.open();
        doc.add(new Paragraph(CONTENT));
        doc.close();
        return out.toByteArray();
    }

    /**
     * With append false the whole file is rewritten, so the signature covers every byte. With
     * append true the signature is added as an incremental update after the existing revision,
     * which leaves any earlier signature intact.
     */
    private static byte[] sign(byte[] pdf, boolean append) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The '\0' version keeps the input's PDF version, and a null temp file keeps the work in
        // memory.
        PdfStamper stamper = PdfStamper.createSignature(new PdfReader(pdf), out, '\0', null, append);
        PdfSignatureAppearance sap = stamper.getSignatureAppearance();
        sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
        sap.setReason("Approval");
        sap.setLocation("Shanghai");
        stamper.close();
        return out.toByteArray();
    }

    private static Element report(byte[] xml) throws Exception {
        return DocumentHelper.parseText(new String(xml, "utf-8")).getRootElement();
    }

    /**
     * Assumes the report always has a signatures element; the unsigned test relies on it being
     * present but empty.
     */
    private static List<Element> signatures(Element report) {
        return report.element("signatures").elements("signature");
    }

    private File write(byte[] data) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void signedPdfVerifiesAsOriginal() throws Exception {
        Element report = report(VerifyPdf.verifySignature(sign(pdf(), false), cert));
        assertEquals("original", report.elementText("status"));
        List<Element> sigs = signatures(report);
        assertEquals(1, sigs.size());
        Element sig = sigs.get(0);
        // Signature1 is the default field name iText assigns, since sign never names the field.
        assertEquals("Signature1", sig.elementText("name"));
        assertTrue(sig.elementText("subject").contains("Test Signer"));
        assertEquals("Approval", sig.elementText("reason"));
        assertEquals("Shanghai", sig.elementText("location"));
        assertEquals("false", sig.elementText("modified"));
        assertEquals("true", sig.elementText("verify"));
        assertEquals("true", sig.elementText("coverwholedoc"));
    }

    @Test
    public void unsignedPdfHasNoSignature() throws Exception {
        Element report = report(VerifyPdf.verifySignature(pdf(), cert));
        assertEquals("unsigned", report.elementText("status"));
        assertTrue(signatures(report).isEmpty());
    }

    @Test
    public void changesAfterSigningAreReported() throws Exception {
        byte[] signed = sign(pdf(), false);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Append mode keeps the signed revision byte for byte and adds the stamped text as a later
        // revision. The signature stays intact (modified false) but no longer covers the whole
        // document.
        PdfStamper stamper = new PdfStamper(new PdfReader(signed), out, '\0', true);
        ColumnText.showTextAligned(stamper.getOverContent(1), 0, new Phrase("added"), 36, 36, 0);
        stamper.close();
        Element report = report(VerifyPdf.verifySignature(out.toByteArray(), cert));
        assertEquals("modified", report.elementText("status"));
        Element sig = signatures(report).get(0);
        assertEquals("false", sig.elementText("modified"));
        assertEquals("false", sig.elementText("coverwholedoc"));

        // Signing again in append mode adds a second signature after the first, so both are
        // listed. The status stays modified because the first signature no longer spans the file.
        report = report(VerifyPdf.verifySignature(sign(signed, true), cert));
        assertEquals("modified", report.elementText("status"));
        assertEquals(2, signatures(report).size());

        // ISO-8859-1 maps each byte to one char, so a string index equals a byte offset. The array
        // is mutated only after the append-mode signing above has read it.
        String text = new String(signed, "ISO-8859-1");
        int at = text.indexOf(CONTENT);
        // indexOf returns -1 when the text is absent, and a PDF begins with its header, so a real
        // match is always above zero.
        assertTrue(at > 0);
        // Changing one byte inside the signed range breaks the digest, so the signature reports
        // modified true.
        signed[at] = 'X';
        report = report(VerifyPdf.verifySignature(signed, cert));
        assertEquals("true", signatures(report).get(0).elementText("modified"));
    }

    @Test
    public void emptyCertificateInputDoesNotVerify() throws Exception {
        // Even with zero certificate bytes a full report is produced; only verify turns false.
        Element report = report(VerifyPdf.verifySignature(sign(pdf(), false), new byte[0]));
        assertEquals("false", signatures(report).get(0).elementText("verify"));
    }

    @Test
    public void allInputFormsGiveTheSameReport() throws Exception {
        byte[] signed = sign(pdf(), false);
        String pdfPath = write(signed).getPath();
        String certPath = write(cert).getPath();
        byte[] expected = VerifyPdf.verifySignature(signed, cert);

        assertArrayEquals(expected, VerifyPdf.verifySignature(pdfPath, certPath));
        assertArrayEquals(expected, VerifyPdf.verifySignature(pdfPath, new ByteArrayInputStream(cert)));
        assertArrayEquals(expected, VerifyPdf.verifySignature(pdfPath, cert));
        assertArrayEquals(expected, VerifyPdf.verifySignature(new ByteArrayInputStream(signed), certPath));
        assertArrayEquals(expected,
                VerifyPdf.verifySignature(new ByteArrayInputStream(signed), new ByteArrayInputStream(cert)));
        assertArrayEquals(expected, VerifyPdf.verifySignature(new ByteArrayInputStream(signed), cert));
        assertArrayEquals(expected, VerifyPdf.verifySignature(signed, certPath));
        assertArrayEquals(expected, VerifyPdf.verifySignature(signed, new ByteArrayInputStream(cert)));
    }

    @Test(expected = FileNotFoundException.class)
    public void missingPdfPathThrows() throws Exception {
        VerifyPdf.verifySignature(new File(tmp.getRoot(), "missing.pdf").getPath(), cert);
    }

    @Test
    public void mainPrintsTheReportOfTheGivenPaths() throws Exception {
        String pdfPath = write(sign(pdf(), false)).getPath();
        String certPath = write(cert).getPath();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Captures standard output with autoflush on. The finally block restores the original
        // stream so later tests print normally even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            VerifyPdf.main(new String[] {pdfPath, certPath});
        } finally {
            System.setOut(stdout);
        }
        assertEquals("original", report(out.toByteArray()).elementText("status"));
    }
}
