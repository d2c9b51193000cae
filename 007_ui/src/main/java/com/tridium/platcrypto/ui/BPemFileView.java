/*
 * Reads a PEM file through BouncyCastle's PEMParser, layered over a FriendlyPemReader, and shows a
 * text description of each object it finds in a read-only editor. The constructor installs the
 * pane as the view content, and doLoadValue later fills that pane's editor. doLoadValue reads
 * objects one at a time and picks a rendering by runtime type: certificates, certificate holders,
 * certification requests, keys, plain key pairs, or encrypted key pairs, which prompt for a
 * password. It stops at the end of input or after 50 failed reads. Saving defers to the base view,
 * since the text is never editable.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NKey;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.util.FriendlyPemReader;
import com.tridium.platcrypto.util.BPemFile;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.Key;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import javax.baja.gx.BImage;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.view.BWbView;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * BPemFileView loads a BPemFile and displays, read only,
 * a text description of each PEM object it contains.
 */
public class BPemFileView extends BWbView
{
  @Override
  public Type getType() {return TYPE; }
  public static final Type TYPE = Sys.loadType(BPemFileView.class);
  
  public BPemFileView()
  {
    setContent(pane);
  }
  
  protected BWidget buildHeader()
  {
    return new BWizardHeader(logo, lex.getText("pem.file.viewer.title"));
  }
  
  protected void doLoadValue(BObject value, Context context) throws Exception
  {
    super.doLoadValue(value, context);
    StringBuffer buf = new StringBuffer();
    BPemFile file    = (BPemFile)value;
    InputStream is = file.getInputStream();
    InputStreamReader isr = new InputStreamReader(is);
    FriendlyPemReader fpr = new FriendlyPemReader(isr);
    PEMParser pr    = new PEMParser(fpr);
    
    //give up after too many parse errors so a broken
    //file can't keep us in the loop
    int count = 0;
    // Only failures increase count, so a file of any length that parses cleanly is read to the
    // end. A file that fails repeatedly stops after 50 errors, leaving 50 "error parsing object"
    // lines in the output.
    while (count < 50) 
    {      
      try 
      {      
        // PEMParser returns null once no further PEM object remains, which is the normal way out
        // of the loop.
        Object obj = pr.readObject();
        if (obj==null)
        {
          break;
        }
        
        if (obj instanceof X509Certificate)
        {
          NX509Certificate cert = NX509Certificate.make((X509Certificate)obj);
          buf.append(cert.toString());
        }
        else
        if (obj instanceof X509CertificateHolder)
        {      
          // The holder is converted to a JCA certificate so its standard toString text can be
          // shown.
          X509Certificate cert = new JcaX509CertificateConverter().
                getCertificate((X509CertificateHolder)obj);
          buf.append(cert.toString());
        } 
         else
         if (obj instanceof PKCS10CertificationRequest)
         { 
           // The request is re-encoded and wrapped as a JCA request, the form that
           // NPKCS10CertificationRequest.make accepts.
           JcaPKCS10CertificationRequest jcacsr = new JcaPKCS10CertificationRequest(
              ((PKCS10CertificationRequest)obj).getEncoded());
           NPKCS10CertificationRequest csr = NPKCS10CertificationRequest.make(jcacsr);
           buf.append(csr.toString());
         }
         else
         if (obj instanceof Key)
         {  
           buf.append(NKey.toString((Key)obj));
         } 
         else
         if (obj instanceof KeyPair)
         {  
           KeyPair pair = (KeyPair)obj;
           buf.append(NKey.toString(pair.getPrivate()));
           buf.append(NKey.toString(pair.getPublic()));
         } 
         else
         if (obj instanceof PEMKeyPair)
         {  
           PEMKeyPair pair = (PEMKeyPair)obj;
           // The converter turns the ASN.1 key infos into JCA keys using the BouncyCastle
           // provider. The private key is appended before the public key.
           JcaPEMKeyConverter converter = new
              JcaPEMKeyConverter().setProvider(new BouncyCastleProvider());
           buf.append(NKey.toString(converter.getPrivateKey(pair.getPrivateKeyInfo())));
           buf.append(NKey.toString(converter.getPublicKey(pair.getPublicKeyInfo())));
         } 
         else
         if (obj instanceof PEMEncryptedKeyPair)
         {  
           JcePEMDecryptorProviderBuilder builder = 
             new JcePEMDecryptorProviderBuilder()
                  .setProvider(new BouncyCastleProvider());                       
           // The password is requested separately for each encrypted pair. A decryption failure
           // throws, is caught below and counted as a parse error, and reading continues with the
           // next object.
           PEMDecryptorProvider decryptor = builder.build(
               new PrivateKeyPasswordFinder(this).getPassword());
           JcaPEMKeyConverter converter = new
              JcaPEMKeyConverter().setProvider(new BouncyCastleProvider());
           PEMKeyPair pair = ((PEMEncryptedKeyPair)obj).decryptKeyPair(decryptor);
           buf.append(NKey.toString(converter.getPrivateKey(pair.getPrivateKeyInfo())));
           buf.append(NKey.toString(converter.getPublicKey(pair.getPublicKeyInfo())));
         }   //if we reach here we have an unknown object type
         else
         {
           buf.append("unrecognized object: " + obj.getClass().getName() + "\n");
           buf.append(obj.toString());
         }
          
         // A blank line separates each object's description from the next one.
         buf.append("\n");
      } //end try parsing   
      catch (Exception e)
      {   
        // Each failure adds one line of text and one step toward the limit of 50.
        count++;
        buf.append("error parsing object: " +  e.getLocalizedMessage()).append("\n");
      }
    }
   
    //cleanup
    try
    {
      if (pr!=null)
      {
        // Failures while closing are ignored, so the text gathered so far is still displayed.
        pr.close();
      }
    }
    catch (Exception e)//NOPMD
    {
    }

    // The editor is made read-only before the text is set, which keeps the view display-only.
    editor.setEditable(false);//no editing 
    editor.setText(buf.toString());
  } //end doLoadvalue
 
  protected BObject doSaveValue(BObject value, Context cx) throws CannotSaveException, Exception
  {
      // Nothing in this view can be edited, so saving is left entirely to the base class.
      return super.doSaveValue(value, cx);
  }
  
  // Fields
  public BTextEditorPane pane = new BTextEditorPane("", 80, 40, true);
  /**
   * This is the editor inside pane, so setting its text fills the view's content.
   */
  public BTextEditor editor = pane.getEditor();
  protected static Lexicon lex = Lexicon.make("platCrypto");
  /**
   * The icon path comes from the lexicon, with a fallback used when the key is absent.
   */
  protected static BImage logo = BImage.make(lex.get("cert.x32.icon", 
                          "module://crypto/icons/x32/cert.png"));
}//end class
