package cz.alrino.android.tvprogram.exception;

/** Throw when problem occurs with storing or reading from db */
public class DbException extends Exception {

    /**
     * Message and cause both come from the wrapped throwable.
     */
    public DbException(Throwable th) {
        super(th);
    }

}
