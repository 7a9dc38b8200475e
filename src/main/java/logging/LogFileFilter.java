package logging;

import com.lark.injector.hostlib.FileLogger;

import java.io.File;
import java.io.FilenameFilter;

public final class LogFileFilter
    implements FilenameFilter
    {
    // Selects which FileLogger check is applied: 0 for one, anything else for the other.
    public final int mode;


    public LogFileFilter(final int mode)
        {
        this.mode = mode;
        }


    @Override
    public final boolean accept (final File dir, final String fileName)
        {
        // Only mode 0 selects isLogFileName. Every other value, including negatives, selects
        // isOtherLogFileName.
        return (this.mode == 0) ? FileLogger.isLogFileName(dir, fileName) : FileLogger.isOtherLogFileName(dir, fileName);
        }
    }
