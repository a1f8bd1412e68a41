package com.lorrilix.yourstock;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/** Test helper: starts the finance server stand-in once, and waits for answers from threads. */
public final class TestServer
{
    private TestServer()
    {
    }

    /** Starts stubs/server/FinanceServer.java on port 8765 unless something answers there already. */
    public static void start() throws Exception
    {
        if (answers())
        {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder(java, "stubs/server/FinanceServer.java")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 150 && !answers(); i++)
        {
            Thread.sleep(200);
        }
    }

    private static boolean answers()
    {
        try (Socket socket = new Socket("localhost", 8765))
        {
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /** Runs the main looper until done holds, for at most 20 seconds. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
