/*
 * Records uncaught exceptions whose stack trace mentions PACKAGE_PREFIX as JSON crash files and
 * uploads them later. install creates the crash directory under the storage dir and chains a
 * CrashHandler in front of the previous default handler. Outside debug mode it also queues a
 * CrashReporterTask on the executor to upload files left by earlier runs. uncaughtException writes
 * one file per crash, named by the current millisecond time plus the .crash suffix, then passes
 * the throwable on to the previous handler when there is one.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.Sdk;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
  static final String CRASH_SUFFIX = ".crash";
  private static final String PACKAGE_PREFIX = "cn.m4399";
  /**
   * The handler that was the default before install, kept so that the previous handling still runs
   * after a crash file is written.
   */
  private final Thread.UncaughtExceptionHandler defaultHandler;
  private final String crashDir;

  private CrashHandler(String crashDir, Thread.UncaughtExceptionHandler defaultHandler) {
    this.crashDir = crashDir;
    this.defaultHandler = defaultHandler;
  }

  public static void install() {
    // Directory of the storage to save exception files.
    final String crashFilesDir = Sdk.getOptions().getStorageDir()
            + File.separator + "crash";
    // If the directory cannot be created, no handler is installed and no upload is scheduled.
    if (FileUtils.ensureDir(crashFilesDir)) {
      Thread.setDefaultUncaughtExceptionHandler(
              new CrashHandler(crashFilesDir, Thread.getDefaultUncaughtExceptionHandler()));
      if (!Sdk.isDebug()) {
        Sdk.getExecutor().submit(new CrashReporterTask(crashFilesDir));
      }
    }
  }

  @Override
  public void uncaughtException(@NonNull Thread t, @NonNull Throwable ex) {
    String error = stackTraceOf(ex);
    // A trace is kept only when it contains PACKAGE_PREFIX somewhere and the directory exists or
    // can be recreated. Traces that never pass through that package go to the previous handler
    // alone.
    if (isOwnCrash(error)) {
      try {
        long now = System.currentTimeMillis();
        JSONObject jsonLog = new EventBuilder2()
                .putSubject("crash").putString("stackTrace", error).build();
        // Write message to exception file.
        FileWriter writer = new FileWriter(crashFilePath(now), false);
        writer.write(jsonLog.toString());
        writer.close();
      } catch (IOException e) {
        e.printStackTrace();
        Logger.logErrorFormatted("Write trace message failed, %s", e.getMessage());
      }
    }
    // 如果有默认的异常处理器，则交给它处理
    if (defaultHandler != null) {
      defaultHandler.uncaughtException(t, ex);
    }
  }

  private boolean isOwnCrash(String stackTrace) {
    return stackTrace.contains(PACKAGE_PREFIX) && FileUtils.ensureDir(crashDir);
  }

  private String crashFilePath(long markSuffix) {
    return crashDir + File.separator + markSuffix + CRASH_SUFFIX;
  }

  private String stackTraceOf(Throwable error) {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      PrintStream ps = new PrintStream(os);
      error.printStackTrace(ps);
    } finally {
      try {
        os.close();
      } catch (IOException e) {
        Logger.logErrorFormatted("Close stream failed: %s", e.getMessage());
      }
    }
    return os.toString();
  }

  private static class CrashReporterTask implements Runnable {

    private final String dir;

    public CrashReporterTask(String dir) {
      this.dir = dir;
    }

    private File[] listCrashFiles(String dir) {
      final File crashDir = new File(dir);
      if (!crashDir.exists()) {
        Logger.logDebug("Parent of exception files not exists: %s", dir);
        return new File[0];
      }
      return crashDir.listFiles(new FileFilter() {
        @Override
        public boolean accept(File file) {
          return file.getName().endsWith(CRASH_SUFFIX);
        }
      });
    }

    private void reportCrashes(String dir) {
      File[] crashFiles = listCrashFiles(dir);
      // listFiles returns null when the directory cannot be read, hence the null check. A file
      // whose content fails to parse as JSON stays in place and is tried again on the next run;
      // only files that reached EventReporter.report are deleted.
      if (crashFiles != null && crashFiles.length > 0) {
        for (File crashFile : crashFiles) {
          String content = FileUtils.readFile(crashFile);
          try {
            JSONObject json = new JSONObject(content);
            EventReporter.report(json);
            boolean result = crashFile.delete();
            Logger.logDebug("Report crash %s, %s", crashFile.getAbsolutePath(), result);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    }

    @Override
    public void run() {
      reportCrashes(dir);
    }
  }
}
