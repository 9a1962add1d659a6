/*
 * Runs shell commands or programs as child processes, optionally under su, and collects their
 * output line by line. For each process, one StreamReader thread reads stdout and another reads
 * stderr, passing lines to LineCallbacks. When callbacks are given, a CompletionGate counts the
 * readers that finish and wakes the waiting caller once both have, or at once when a line limit
 * forces it. runShell and execProcess do this work, and the Collect variants add a shared list
 * capped at maxLines. PersistentShell keeps one shell running on its own thread and finds each
 * batch's output between echoed marker lines.
 */
package com.zenrilin.base;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ShellUtils {

    /**
     * Called on a reader thread; the stdout and stderr readers can call one shared callback at the
     * same time, so it must synchronize its own state.
     */
    public static interface LineCallback {
        public void onLine(String line, CompletionGate gate);
    }

    /**
     * Reads lines until end of stream, a read error or requestStop. It then closes the reader and
     * signals the gate, if there is one, exactly once.
     */
    private static class StreamReader extends Thread {

        private InputStream input = null;
        private LineCallback callback = null;
        private CompletionGate gate = null;
        private volatile boolean stopped = false;


        public StreamReader(InputStream in, LineCallback cb, CompletionGate gt) {
            super();
            input = in;
            callback = cb;
            gate = gt;
        }

        /**
         * The flag is checked only between lines, so a reader blocked inside readLine continues
         * until the stream yields a line or ends; callers also destroy the process for that
         * reason.
         */
        public void requestStop() {
            stopped = true;
            this.interrupt();
        }

        @Override
        public void run() {
            if (input != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(input));
                String line = "";
                try {
                    while (!stopped) {
                        line = br.readLine();
                        if (line == null)
                            break;
                        if (callback != null)
                            callback.onLine(line, gate);
                    }
                } catch (Exception e) {
                }
                try {
                    br.close();
                } catch (Exception e) {
                }
            }
            // Reached after every way out of the loop, so a reader that fails still counts toward
            // the gate.
            if (gate != null)
                gate.signal(false);
        }
    }

    /**
     * Lets the thread that built it sleep in await until signal has been called target times, or
     * once with force; signal wakes that thread by interrupting it.
     */
    public static class CompletionGate {

        private int target = 0;
        private volatile int count = 0;
        /**
         * The field initializer captures the constructing thread, so await must be called on that
         * same thread for the interrupt to reach it.
         */
        private Thread thread = Thread.currentThread();

        public CompletionGate(int target) {
            this.target = target;
            count = 0;
        }

        /**
         * Example with target 2: the first plain signal makes count 1, the second makes it 2 and
         * interrupts the waiter, and later signals are ignored. A forced signal jumps straight to
         * 2.
         */
        public synchronized void signal(boolean force) {
            if (count < target) {
                if (force)
                    count = target;
                else
                    count++;
                if (count >= target) {
                    if (thread.isAlive())
                        thread.interrupt();
                }
            }
        }

        public void await() {
            // Sleeps in long chunks and relies on the interrupt from signal to wake; the loop
            // re-checks count, so an unrelated interrupt just leads to another sleep. If both
            // signals came before await, the loop is skipped.
            while (count < target) {
                if (!thread.isAlive())
                    break;
                try {
                    Thread.sleep(10000000);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Tried in order only when executing plain "su" throws.
     */
    private static final String[] SU_PATHS = { "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/system/sd/bin/su", "/system/sd/xbin/su", "/su/su", "/su/bin/su", "/su/xbin/su",
            "/data/bin/su", "/data/xbin/su", "/data/local/bin/su", "/data/local/xbin/su" };

    /**
     * Runs one command; see runShellCollect for how output and maxLines are handled.
     */
    public static int runSingleCommand(boolean useSu, String command, ArrayList<String> output,
            int maxLines) {

        return runShellCollect(useSu, new String[] { command }, output, maxLines);
    }

    /**
     * With no callbacks, returns the shell's exit code. With callbacks, returns 0 once both
     * readers finish or the line limit forces the gate. Returns -1 when no shell starts or an
     * exception comes before ec is set.
     */
    public static int runShell(boolean useSu, String[] commands, LineCallback stdout,
            LineCallback stderr) {

        int ec = -1;

        Process ps = null;
        boolean error = false;
        String cmd = "";

        cmd = (useSu ? "su" : "sh");
        try {
            ps = Runtime.getRuntime().exec(cmd);
        } catch (Exception e) {
            ps = null;
            error = true;
        }

        // Each existing su path is tried in turn, stopping at the first that starts.
        if (error && useSu) {
            for (int i = 0; i < SU_PATHS.length; i++)
                if ((new File(SU_PATHS[i])).exists()) {
                    error = false;
                    try {
                        ps = Runtime.getRuntime().exec(SU_PATHS[i]);
                    } catch (Exception e) {
                        error = true;
                    }
                    if (!error)
                        break;
                }
        }

        if (!error) {

            StreamReader sr_out = null;
            StreamReader sr_err = null;
            CompletionGate gate = null;
            DataOutputStream out = null;

            try {
                // Without callbacks there is no gate, and the method waits for the process to exit
                // instead.
                if ((stdout != null) || (stderr != null))
                    gate = new CompletionGate(2);

                out = new DataOutputStream(ps.getOutputStream());

                // Both readers start before any command is written, so output is drained while the
                // shell runs and neither pipe can fill and stall it.
                sr_out = new StreamReader(ps.getInputStream(), stdout, gate);
                sr_err = new StreamReader(ps.getErrorStream(), stderr, gate);

                sr_out.start();
                sr_err.start();

                for (int i = 0; i < commands.length; i++) {
                    // Null entries are skipped; empty strings still send a bare newline.
                    if (commands[i] != null) {
                        out.writeBytes(commands[i]);
                        out.writeBytes("\n");
                        out.flush();
                    }
                }

                // The trailing exit makes the shell end after the commands, closing its output
                // streams and so ending both readers.
                out.writeBytes("exit\n");
                out.flush();

                // wait for the process to finish, or for the gate when output is collected
                if (gate == null)
                    ec = ps.waitFor();
                else {
                    gate.await();
                    // Here ec is 0 whatever status the shell ends with.
                    ec = 0;

                    // stop the reading threads; a shell still writing is ended so that neither
                    // reader stays blocked on its pipe
                    sr_out.requestStop();
                    sr_err.requestStop();
                    ps.destroy();
                }

            } catch (Exception e) {
            }

            // Cleanup runs whether or not the block above threw: stdin is closed, both readers are
            // joined, then the process is destroyed.
            try {
                if (out != null)
                    out.close();
            } catch (Exception e) {
            }

            try {
                if (sr_out != null)
                    sr_out.join();
            } catch (Exception e) {
            }

            try {
                if (sr_err != null)
                    sr_err.join();
            } catch (Exception e) {
            }

            try {
                if (ps != null)
                    ps.destroy();
            } catch (Exception e) {
            }
        }

        return ec;
    }

    /**
     * Lines from stdout and stderr go into the same list in arrival order, and maxLines 0 means no
     * limit. Example with maxLines 3: lines one to three are added and the fourth forces the gate,
     * so runShell stops the readers and destroys the shell.
     */
    public static int runShellCollect(boolean useSu, String[] commands, final ArrayList<String> lines, final int maxLines) {

        // One lock for both readers, since they call the same callback concurrently.
        final Object lock = new Object();

        LineCallback callback = null;
        // With a null list no callback is passed, so runShell waits for exit and returns the real
        // exit code.
        if (lines != null)
            callback = new LineCallback() {

                @Override
                public void onLine(String line, CompletionGate gate) {

                    synchronized (lock) {
                        if ((maxLines == 0) || (lines.size() < maxLines))
                            lines.add(line);
                        else {
                            // line limit reached: release the waiting caller
                            if (gate != null)
                                gate.signal(true);
                        }
                    }
                }
            };

        return runShell(useSu, commands, callback, callback);
    }

    public static class PersistentShell {

        /**
         * The markers end with the load time in milliseconds and stay fixed for the life of the
         * class.
         */
        public static final String START_MARKER = "1234aBCd5678EfgH" + System.currentTimeMillis();
        public static final String END_MARKER = "9876IjkL5432MnoP" + System.currentTimeMillis();

        /**
         * The end marker repeated until the string is at least 4096 characters long; built once
         * and shared by all instances.
         */
        private static String endPadding = null;

        /**
         * Unlike the collect helpers, zero here stores nothing, because outputListener adds only
         * while size is below maxLines; runCommands with an output list needs room in output for
         * both marker lines.
         */
        private int maxLines = 0;
        /**
         * Filled by both reader threads and scanned by runCommands, all under lock; getOutput
         * returns this same live list.
         */
        private ArrayList<String> output = new ArrayList<String>();

        private Thread thread = null;
        private Process process = null;
        private DataOutputStream stdin = null;
        private StreamReader stdoutReader = null;
        private StreamReader stderrReader = null;

        private final Object lock = new Object();

        private LineCallback outputListener = new LineCallback() {

            @Override
            public void onLine(String line, CompletionGate gate) {
                synchronized (lock) {
                    if (output.size() < maxLines)
                        output.add(line);
                }
            }
        };

        public boolean isRunning() {
            // Reads the field once into a local, since the background thread sets it to null when
            // it ends.
            Thread t = thread;
            return ((t != null) && t.isAlive());
        }

        /**
         * Only asks the shell to end and returns without waiting; the background thread then
         * closes stdin, joins the readers and clears the fields.
         */
        public void exit() {
            if (stdin != null) {
                try {
                    stdin.writeBytes("exit\n");
                    stdin.flush();
                } catch (Exception e) {
                }
            }
        }

        public ArrayList<String> getOutput() {
            return output;
        }

        /**
         * Returns true at once if already running. Otherwise it starts the shell on a new thread
         * and polls every 200 ms, up to 100 times (about 20 seconds), until stdin is set or the
         * thread has cleared itself. Returns whether stdin was set.
         */
        public boolean start(final boolean useSu, final int maxLines) {

            if (endPadding == null) {
                StringBuilder sb = new StringBuilder(4096 + 64);
                while (sb.length() < 4096)
                    sb.append(END_MARKER);
                endPadding = sb.toString();
            }

            if (isRunning())
                return true;

            this.maxLines = maxLines;

            Runnable r = new Runnable() {

                @Override
                public void run() {

                    BBBaseFunc.setIdlePriority();

                    boolean error = false;
                    String cmd = useSu ? "su" : "sh";
                    try {
                        process = Runtime.getRuntime().exec(cmd);
                    } catch (Exception e) {
                        error = true;
                    }

                    if (error && useSu) {
                        // only the first su binary found is tried
                        for (int i = 0; i < SU_PATHS.length; i++)
                            if ((new File(SU_PATHS[i])).exists()) {
                                error = false;
                                try {
                                    process = Runtime.getRuntime().exec(SU_PATHS[i]);
                                } catch (Exception e) {
                                    error = true;
                                }
                                break;
                            }
                    }

                    if (!error) {

                        try {
                            stdin = new DataOutputStream(process.getOutputStream());
                            stdoutReader = new StreamReader(process.getInputStream(),
                                    outputListener, null);
                            stderrReader = new StreamReader(process.getErrorStream(),
                                    outputListener, null);

                            stdoutReader.start();
                            stderrReader.start();

                            // Blocks this background thread for the life of the shell, so cleanup
                            // below runs only after the shell exits.
                            process.waitFor();
                        } catch (Exception e) {
                        }

                        try {
                            if (stdin != null)
                                stdin.close();
                        } catch (Exception e) {
                        }

                        try {
                            if (stdoutReader != null)
                                stdoutReader.join();
                        } catch (Exception e) {
                        }

                        try {
                            if (stderrReader != null)
                                stderrReader.join();
                        } catch (Exception e) {
                        }

                        try {
                            process.destroy();
                        } catch (Exception e) {
                        }
                    }

                    // Fields are cleared on the way out even when no shell started, which also
                    // ends start's polling loop.
                    stdin = null;
                    stdoutReader = null;
                    stderrReader = null;
                    process = null;
                    thread = null;
                }
            };

            thread = new Thread(r);
            thread.start();

            for (int i = 0; i < 100; i++) {
                if (thread == null)
                    break;
                if (stdin != null)
                    break;
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                }
            }

            return (stdin != null);
        }

        public boolean runCommand(String command, ArrayList<String> outList, int waitSec) {

            return runCommands(new String[] { command }, outList, waitSec);
        }

        /**
         * Synchronized on the instance so batches do not interleave on stdin, and output is
         * cleared first so each batch searches only its own lines. Without outList, success means
         * only that the commands were written. With it, the result is polled waitSec*5 times at
         * 200 ms; waitSec 3 gives 15 polls, about 3 seconds.
         */
        public synchronized boolean runCommands(String[] commands, ArrayList<String> outList, int waitSec) {

            synchronized (lock) {
                output.clear();
            }
            if (outList != null)
                outList.clear();
            // outList has already been cleared by now, even when this returns false.
            if ((commands == null) || (commands.length <= 0))
                return false;
            if (!isRunning())
                return false;

            boolean success = false;
            String cmd = "";

            // when an output list is given, the commands are bracketed by
            // a start marker and an end marker echoed to the output
            if (outList != null)
                cmd = "echo " + START_MARKER + "\n";

            // Null and empty commands are dropped, and each kept command ends with a newline.
            for (String s : commands) {
                if ((s != null) && (s.length() > 0))
                    cmd += s + "\n";
            }

            // the end marker is echoed as a long padded line
            if (outList != null)
                cmd += "echo " + endPadding + "\n";

            try {
                stdin.writeBytes(cmd);
                stdin.flush();

                // wait up to waitSec seconds for the markers to show up in the output
                if (outList != null) {

                    int sPos = -1;
                    int ePos = -1;

                    for (int i = 0; i < (waitSec * 5); i++) {

                        // Snapshot of the size; lines that arrive during the scans are picked up
                        // on the next poll. The readers add under lock, so the scans hold it too.
                        synchronized (lock) {
                            int pos = output.size();
                            // first scan backwards for the most recent start marker
                            if (sPos < 0)
                                for (int i2 = pos - 1; i2 >= 0; i2--) {
                                    if (output.get(i2).contains(START_MARKER)) {
                                        sPos = i2;
                                        break;
                                    }
                                }
                            // then scan forwards for the end marker
                            if (sPos >= 0)
                                for (int i2 = sPos + 1; i2 < pos; i2++) {
                                    if (output.get(i2).contains(END_MARKER)) {
                                        ePos = i2;
                                        break;
                                    }
                                }
                        }

                        // Both markers found, so polling stops early.
                        if ((sPos >= 0) && (ePos > sPos))
                            break;

                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                        }
                    }

                    // ePos must be past sPos and inside the list; otherwise the batch counts as
                    // failed even though its commands were written.
                    synchronized (lock) {
                        // assume failure if no "end marker" was detected
                        if ((sPos < 0) || (ePos <= sPos) || (ePos >= output.size()))
                            return false;

                        // otherwise output the lines found (which could be zero)
                        for (int i = sPos + 1; i < ePos; i++) {
                            String s = output.get(i);
                            // Lines containing either marker are left out, so marker text never
                            // reaches the caller.
                            if (s.contains(START_MARKER) || s.contains(END_MARKER))
                                continue;
                            outList.add(s);
                        }
                    }
                }

                success = true;
            } catch (Exception e) {
            }

            return success;
        }

    }

    /**
     * Like runShell, but it runs command directly without a shell and writes nothing to stdin. It
     * returns the exit code without callbacks, 0 with them, and -1 on failure.
     */
    public static int execProcess(String command, LineCallback stdout, LineCallback stderr) {

        int ec = -1;

        Process ps = null;
        StreamReader sr_out = null;
        StreamReader sr_err = null;
        CompletionGate gate = null;
        DataOutputStream out = null;

        try {
            if (stdout != null || stderr != null)
                gate = new CompletionGate(2);
            ps = Runtime.getRuntime().exec(command);
            // The process gets no input; this stream is only closed during cleanup.
            out = new DataOutputStream(ps.getOutputStream());

            sr_out = new StreamReader(ps.getInputStream(), stdout, gate);
            sr_err = new StreamReader(ps.getErrorStream(), stderr, gate);

            sr_out.start();
            sr_err.start();

            // wait for the process to finish, or for the gate when output is collected
            if (gate == null)
                ec = ps.waitFor();
            else {
                gate.await();
                ec = 0;

                // stop the reading threads; a process still writing is ended so that neither
                // reader stays blocked on its pipe
                sr_out.requestStop();
                sr_err.requestStop();
                ps.destroy();
            }

        } catch (Exception e) {
        }

        try {
            if (out != null)
                out.close();
        } catch (Exception e) {
        }

        try {
            if (sr_out != null)
                sr_out.join();
        } catch (Exception e) {
        }

        try {
            if (sr_err != null)
                sr_err.join();
        } catch (Exception e) {
        }

        try {
            if (ps != null)
                ps.destroy();
        } catch (Exception e) {
        }

        return ec;
    }

    /**
     * Same as runShellCollect but for a directly executed command: both streams share one list,
     * maxLines 0 means unlimited, and the first line over the limit forces the gate.
     */
    public static int execCollect(String command, final ArrayList<String> lines, final int maxLines) {

        final Object lock = new Object();

        LineCallback callback = null;
        if (lines != null)
            callback = new LineCallback() {

                @Override
                public void onLine(String line, CompletionGate gate) {

                    synchronized (lock) {
                        if ((maxLines == 0) || (lines.size() < maxLines))
                            lines.add(line);
                        else {
                            // line limit reached: release the waiting caller
                            if (gate != null)
                                gate.signal(true);
                        }
                    }
                }
            };

        return execProcess(command, callback, callback);
    }

    /**
     * Returns the exit code, or -1 if the command could not be run or the wait threw. Both output
     * streams are read and dropped.
     */
    public static int execAndWait(String command) {

        // Stays -1 when exec or waitFor throws.
        int result = -1;
        try {
            Process ps = Runtime.getRuntime().exec(command);
            // Both streams are drained, so a command with much output cannot block on a full pipe.
            new StreamReader(ps.getInputStream(), null, null).start();
            new StreamReader(ps.getErrorStream(), null, null).start();
            result = ps.waitFor();
            // Runs only after waitFor returns, so the process has already exited.
            ps.destroy();
        } catch (Exception e) {
        }
        return result;
    }
}
