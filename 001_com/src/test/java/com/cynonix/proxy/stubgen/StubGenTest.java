/*
 * Tests stub generation three ways, checking every stub with callThrough against a Shapes object
 * made on the server through the shared TunnelServer. The StubGen command, run in a child JVM,
 * writes a source that javac compiles into a working class. TunnelClassLoader makes such a class
 * on demand, or reuses one when asked. SynchronousInvocator and StubgenInvocator each return a
 * proxy of that stub class. The stub class is named after the interface with its dots turned to
 * dollar signs, with _stub appended, in package stubs.
 */
package com.cynonix.proxy.stubgen;

import static org.junit.Assert.*;

import com.cynonix.proxy.Tunnel;
import com.cynonix.proxy.TunnelInvocationHandler;
import com.cynonix.proxy.TunnelServer;
import com.cynonix.proxy.Tunnelizable;
import com.cynonix.proxy.server.SynchronousInvocator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StubGenTest {
    static final String[] SHAPES = {IShapes.class.getName()};
    /**
     * The expected class name of the IShapes stub; as a path its source is
     * stubs/com$cynonix$proxy$stubgen$IShapes_stub.java.
     */
    static final String STUB = "stubs.com$cynonix$proxy$stubgen$IShapes_stub";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** a handler of a Shapes object constructed on the server through the tunnel */
    static TunnelInvocationHandler shapesHandler() throws Throwable {
        Object proxy = Tunnel.createTunnel(TunnelServer.url()).newInstance(Shapes.class.getName(), SHAPES, new Class[0], new Object[0]);
        return ((Tunnelizable) proxy).getTunnelInvocationHandler();
    }

    /** runs a stub's every kind of method */
    static void callThrough(Object stub) throws Exception {
        IShapes shapes = (IShapes) stub;
        assertEquals("shapes", shapes.name());
        assertEquals(5, shapes.add(2, 3));
        // Array results are compared with a delta of 0, so 1 and 2 scaled by 2 must give exactly 2
        // and 4.
        assertArrayEquals(new double[] {2, 4}, shapes.scale(new double[] {1, 2}, 2), 0);
        // A void call returns nothing to check, so the static counter is read before and after it.
        int resets = Shapes.resets;
        shapes.reset();
        assertEquals(resets + 1, Shapes.resets);
        assertTrue(shapes.check("x"));
        try {
            // A null argument must bring back the server's IOException with its own message.
            shapes.check(null);
            fail();
        } catch (IOException e) {
            assertEquals("no text", e.getMessage());
        }
    }

    static Process stubGen(String... args) throws Exception {
        // Output.java starts StubGen in a separate JVM; waiting for it makes exitValue and the
        // full output available.
        Process p = com.cynonix.samples.Output.java(StubGen.class, args);
        p.waitFor();
        return p;
    }

    @Test
    public void commandWritesAStubThatCompilesAndCallsTheServer() throws Throwable {
        // The arguments are the interface, an empty stub class name and the output directory; exit
        // code 0 means success.
        Process p = stubGen(IShapes.class.getName(), "", dir.getRoot().getPath());
        assertEquals(0, p.exitValue());
        File source = new File(dir.getRoot(), STUB.replace('.', '/') + ".java");
        assertTrue(source.exists());
        // Compiling against this JVM's class path lets the stub see the tunnel classes and
        // IShapes; any result other than 0 means javac failed.
        int rc = javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", dir.getRoot().getPath(), source.getPath());
        assertEquals(0, rc);
        // The test's loader is the parent, so the stub's IShapes and TunnelInvocationHandler are
        // the same classes as here and the cast in callThrough works.
        ClassLoader loader = new java.net.URLClassLoader(new java.net.URL[] {dir.getRoot().toURI().toURL()}, getClass().getClassLoader());
        Object stub = loader.loadClass(STUB).getConstructor(TunnelInvocationHandler.class).newInstance(shapesHandler());
        callThrough(stub);
    }

    @Test
    public void commandErrors() throws Exception {
        Process p = stubGen();
        assertEquals(1, p.exitValue());
        assertTrue(new String(p.getInputStream().readAllBytes()).contains("StubGen interfaceClassName [stubClassName] [dir]"));
        p = stubGen("no.such.Interface", "", dir.getRoot().getPath());
        assertEquals(1, p.exitValue());
        assertTrue(new String(p.getInputStream().readAllBytes()).contains("no.such.Interface interface is not found"));
        p = stubGen("java.lang.String", "", dir.getRoot().getPath());
        assertEquals(1, p.exitValue());
        assertTrue(new String(p.getInputStream().readAllBytes()).contains("java.lang.String is not an interface"));
    }

    @Test
    public void classLoaderGeneratesCompilesAndReusesStubs() throws Throwable {
        Class c = new TunnelClassLoader(dir.getRoot().getPath()).loadClass(STUB);
        callThrough(c.getConstructor(TunnelInvocationHandler.class).newInstance(shapesHandler()));
        // A name that is not a stub goes to the parent loader and comes back as the same String
        // class.
        assertSame(String.class, new TunnelClassLoader(dir.getRoot().getPath()).loadClass("java.lang.String"));

        File source = new File(dir.getRoot(), STUB.replace('.', '/') + ".java");
        Files.delete(source.toPath());
        // With the source deleted and reuse on, the loader must not write the source again, which
        // shows it took the compiled class file in dir as it was.
        Tunnel.env.put("com.cynonix.proxy.stubgen.stub.reuse.enabled", "true");
        try {
            new TunnelClassLoader(dir.getRoot().getPath()).loadClass(STUB);
            assertFalse("the class file is used again", source.exists());
        } finally {
            // Removed in finally because Tunnel.env is shared by every test in the JVM.
            Tunnel.env.remove("com.cynonix.proxy.stubgen.stub.reuse.enabled");
        }
        new TunnelClassLoader(dir.getRoot().getPath()).loadClass(STUB);
        assertTrue("without reuse the stub is made again", source.exists());
    }

    @Test
    public void serverMakesBytecodeProxiesForClientsWithoutDynamicProxies() throws Throwable {
        TunnelInvocationHandler handler = shapesHandler();
        // The invocator must return an instance of the generated stub class rather than a
        // java.lang.reflect.Proxy.
        Object proxy = new SynchronousInvocator(handler.getTunnel()).newProxy(handler, false);
        assertEquals(STUB, proxy.getClass().getName());
        callThrough(proxy);
    }

    @Test
    public void stubgenInvocatorMakesStubs() throws Throwable {
        // Points the StubgenInvocator's stub class path at the temporary directory; it is removed
        // afterwards for the same reason as the reuse flag.
        Tunnel.env.put(Tunnel.STUBGEN_CLASSPATH, dir.getRoot().getPath());
        try {
            TunnelInvocationHandler handler = shapesHandler();
            Object proxy = new StubgenInvocator(handler.getTunnel()).newProxy(handler, true);
            assertEquals(STUB, proxy.getClass().getName());
            callThrough(proxy);
        } finally {
            Tunnel.env.remove(Tunnel.STUBGEN_CLASSPATH);
        }
    }
}
