package com.tridium.program;

import static org.junit.Assert.*;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.sys.Nre;
import com.tridium.sys.station.TestStation;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.baja.io.ValueDocDecoder;
import javax.baja.status.BStatus;
import javax.baja.sys.BBlob;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Programs in the demo station, compiled by RecompileTool, run their code;
 * code that does not load leaves a plain program with the fault.
 */
public class ProgramTest
{
  /**
   * The demo program: compiled, it starts, executes, runs its action, and
   * changed code is picked up.
   */
  @Test
  public void programRunsItsCode()
    throws Exception
  {
    BStation station = TestStation.boot();
    BProgram program = (BProgram)station.get("Program");
    // Before compiling, the program has not run its onStart, so started is still false.
    assertEquals(BBoolean.FALSE, program.get("started"));

    // Recompiling the demo station compiles its one program, so the count is 1.
    assertEquals(1, RecompileTool.recompile(station));
    BProgramCode code = program.getCode();
    assertTrue(code.getClassName(), code.getClassName().startsWith("Prog_"));
    assertTrue(code.getDependencies(), code.getDependencies().contains("program-rt"));
    assertEquals(BStatus.ok, code.getStatus());
    assertEquals(BBoolean.TRUE, program.get("started"));

    program.execute();
    assertSoon(BInteger.make(1), program, "count");
    program.invoke(program.getAction("add"), BInteger.make(5));
    // invoke runs the action before it returns, so no polling is needed: the count of 1 from
    // execute plus 5 gives 6.
    assertEquals(BInteger.make(6), program.get("count"));

    // a compile error names its line within the program's source
    program.getCode().setSource("public void onExecute()\n{\n  int gallons = \"twelve\";\n}");
    try { RecompileTool.compile(program); fail(); }
    catch (IllegalStateException e) { assertTrue(e.getMessage(), e.getMessage().contains("ERROR line 3:")); }

    // changed code
    program.getCode().setSource("public void onExecute() { program.set(\"count\", BInteger.make(-1)); }");
    RecompileTool.compile(program);
    program.execute();
    assertSoon(BInteger.make(-1), program, "count");
  }

  /**
   * The tool compiles the programs of a bog file and writes it back.
   */
  @Test
  public void toolCompilesBog()
    throws Exception
  {
    TestStation.boot();
    // newFile already creates the file, so the copy must replace it; the tool then rewrites this
    // copy, not the build's demo bog.
    File bog = tmp.newFile("config.bog");
    Files.copy(Paths.get("target/user/stations/demo/config.bog"), bog.toPath(), StandardCopyOption.REPLACE_EXISTING);
    RecompileTool.main(new String[] { bog.getPath() });

    ValueDocDecoder d = new ValueDocDecoder(bog);
    // Without the registry's type resolver the program types in the bog would not decode.
    d.setTypeResolver(Nre.getRegistryManager().typeResolver);
    BProgramCode code = ((BProgram)((BComponent)d.decodeDocument()).get("Program")).getCode();
    assertTrue(code.getClassName(), code.getClassName().startsWith("Prog_"));
    assertTrue(code.getClassFile().length() > 0);
  }

  /**
   * Code that does not load leaves a plain program with the fault; under
   * program.requireSigning unsigned code does not load, code signed by an
   * untrusted signer puts the signer in the untrusted store, and loads
   * once that signer is trusted.
   */
  @Test
  public void loadFaults()
    throws Exception
  {
    BStation station = TestStation.boot();
    BProgram program = new BProgram();
    program.add("started", BBoolean.FALSE);
    station.add("Signed", program);
    program.getCode().setSource("public void onStart() { program.set(\"started\", BBoolean.TRUE); }");
    // This compile runs before signing is required, so good holds loadable, unsigned code that the
    // copies below start from.
    RecompileTool.compile(program);
    BProgramCode good = program.getCode();
    assertEquals(BStatus.ok, good.getStatus());

    // a class file that does not load, and one not made by the tool
    BProgramCode bad = (BProgramCode)good.newCopy();
    bad.setClassName(BCode.generateClassName());
    bad.setClassFile(BBlob.make(new byte[] { 1, 2, 3 }));
    // Every string contains "", so this only checks that the code faults.
    assertFault(program, bad, "");
    bad = (BProgramCode)good.newCopy();
    bad.setClassName("ProgramImpl");
    assertFault(program, bad, "RecompileTool");

    // This property is JVM-wide; it is cleared in the finally so later tests load unsigned code
    // even when an assert here fails.
    System.setProperty("program.requireSigning", "true");
    try
    {
      assertFault(program, (BProgramCode)good.newCopy(), "signature verification failed");

      KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
      X500Name name = new X500Name("CN=Program Signer");
      // The certificate is valid from a minute ago to an hour ahead, so it is already valid when
      // checked.
      X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
        name, BigInteger.ONE, new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000),
        name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
      CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
      ContentSigner signer = new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate());
      gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
        new JcaDigestCalculatorProviderBuilder().build()).build(signer, cert));
      gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
      BProgramCode signed = (BProgramCode)good.newCopy();
      // This is a detached signature (false: the content is not enclosed) over exactly the class
      // file bytes the copy carries.
      signed.setSignature(BBlob.make(gen.generate(new CMSProcessableByteArray(good.getClassFile().copyBytes()), false).getEncoded()));

      CoreCryptoManager ccm = CoreCryptoManager.get(Nre.getSecurityInfoProvider());
      assertFault(program, signed, "not trusted");
      // The refused signer's certificate is now filed in the user untrusted store.
      assertNotNull(ccm.getUserUntrustedStore().getKeyStore().getCertificateAlias(cert));

      // trusting the signer restarts the program, which now loads
      CertUtils.addUniqueCertificate(cert, ccm.getUserTrustStore());
      assertEquals(BStatus.ok, program.getCode().getStatus());
      assertEquals(BBoolean.TRUE, program.get("started"));
    }
    finally
    {
      System.clearProperty("program.requireSigning");
    }
  }

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** The engine runs the execute action soon: the value is set within five seconds. */
  private static void assertSoon(BValue expected, BProgram program, String name)
    throws InterruptedException
  {
    // The loop makes up to 100 tries of 50 ms; if the value never arrives, the assertEquals below
    // reports what was last seen.
    for (int i = 0; i < 100 && !expected.equals(program.get(name)); ++i) Thread.sleep(50);
    assertEquals(expected, program.get(name));
  }

  /** Setting the code leaves a plain program whose code shows the fault. */
  private static void assertFault(BProgram program, BProgramCode code, String cause)
  {
    // started is cleared first, so a false value afterwards proves the faulted code never ran
    // onStart and is not left over from earlier code.
    program.set("started", BBoolean.FALSE);
    program.setCode(code);
    assertEquals(BStatus.fault, program.getCode().getStatus());
    assertTrue(program.getCode().getFaultCause(), program.getCode().getFaultCause().contains(cause));
    // A fault leaves the plain ProgramBase in place of a generated class.
    assertEquals(ProgramBase.class, program.impl.getClass());
    assertEquals(BBoolean.FALSE, program.get("started"));
  }
}
