/*
 * Saves and restores three kinds of user data as tab-separated text files in private app storage:
 * favorite channel order, custom channel numbers and favorite programs. makeBackup writes each
 * file from DbHelper queries. restoreBackup reads them back through restoreFile, which feeds each
 * line to a callback that first clears the matching data and then rewrites it row by row. A file
 * that does not exist is skipped.
 */
package cz.alrino.android.tvprogram.dao;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.model.Channel;
import cz.alrino.android.tvprogram.model.FavoriteColumns;
import cz.alrino.android.tvprogram.model.Program;
import cz.alrino.android.util.IO;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Class responsible for backup and restoring favorited channels and programs.
 */
public class Backup {

    private final Context mContext;
    private final DbHelper mDb;

    public Backup(Context context) {
        this.mContext = context;
        // The DbHelper comes from the Core singleton, so every backup and restore works on the
        // app's shared database.
        this.mDb = Core.getInstance(context).getDbHelper();
    }

    /**
     * Stores favorite channels, custom channel numbers and favorite programs into
     * internal files.
     */
    public void makeBackup() {
        BufferedOutputStream out = null;
        /*
            BACKUP <<cz.alrino.android.tvprogram.table.channels>>
        */
        Channel[] channels = mDb.getFavoriteChannelsAsObjects();
        try {
            // MODE_PRIVATE replaces any earlier file of the same name, so each backup holds only
            // the current data. Each of the three sections has its own try, so a failure in one is
            // logged and the others still run.
            out = new BufferedOutputStream(mContext.openFileOutput("backup_fav_channels", Context.MODE_PRIVATE));
            for (Channel channel : channels) {
                //id \n
                out.write(String.valueOf(channel.getId()).getBytes());
                out.write("\n".getBytes());
            }
            out.flush();
        } catch (Throwable t) {
            DebugLog.wtf("DBHelper.makeBackup() - fail during backup favorite channels", t);
        } finally {
            IO.close(out);
        }

        /*
            BACKUP custom channel numbers
        */
        channels = mDb.getChannelsWithCustomNumber();
        try {
            // Writes one line per channel as id, a tab and the custom number, for example
            // "12\t5\n".
            out = new BufferedOutputStream(mContext.openFileOutput("backup_channel_numbers", Context.MODE_PRIVATE));
            for (Channel channel : channels) {
                //id \t number \n
                out.write(String.valueOf(channel.getId()).getBytes());
                out.write("\t".getBytes());
                out.write(String.valueOf(channel.getNumber()).getBytes());
                out.write("\n".getBytes());
            }
            out.flush();
        } catch (Throwable t) {
            DebugLog.wtf("DBHelper.makeBackup() - fail during backup custom channel numbers", t);
        } finally {
            IO.close(out);
        }

        /*
            BACKUP <<cz.alrino.android.tvprogram.table.fav_programs>>
        */
        Cursor c = mDb.getFavoriteItems();
        try {
            out = new BufferedOutputStream(mContext.openFileOutput("backup_fav_programs", Context.MODE_PRIVATE));

            // Column indexes are looked up once, before the loop, and reused for every row.
            int nameCursorId = c.getColumnIndex(FavoriteColumns.pname.toString());
            int channelIDCursorId = c.getColumnIndex(FavoriteColumns.channel_id.toString());
            int startCursorId = c.getColumnIndex(FavoriteColumns.start.toString());
            int repeatCursorId = c.getColumnIndex(FavoriteColumns.repeat.toString());

            while (c.moveToNext()) {
                out.write(c.getString(nameCursorId).getBytes());
                out.write("\t".getBytes());
                out.write(String.valueOf(c.getInt(channelIDCursorId)).getBytes());
                out.write("\t".getBytes());
                //save startSql only for non-repeated programs
                if (c.getInt(repeatCursorId) == 0) {
                    // Repeated programs get an empty start field, so the line keeps the same
                    // number of fields either way.
                    out.write(Long.toString(c.getLong(startCursorId)).getBytes());
                    out.write("\t".getBytes());
                } else {
                    out.write("\t".getBytes());
                }
                out.write(Integer.toString(c.getInt(repeatCursorId)).getBytes());
                out.write("\t".getBytes());
                // A trailing tab comes before the newline. Restore's split drops trailing empty
                // strings, so a line such as "News\t7\t\t1\t" still gives four fields: "News",
                // "7", "" and "1".
                out.write("\n".getBytes());
            }
            out.flush();
            /*
                END OF BACKUP <<cz.alrino.android.tvprogram.table.fav_programs>>
            */
        } catch (Throwable t) {
            DebugLog.wtf("DBHelper.makeBackup() - fail during backup favorite programs", t);
        } finally {
            IO.close(out);
            // The cursor is closed only here, after the program section, because it is opened
            // before that section's try.
            IO.close(c);
        }
    }

    /**
     * Read sqlite backup file and restores backup into database if they exists.
     */
    public void restoreBackup(boolean mixedBackup) {

        /*
            FAVORITE CHANNELS RESTORE FROM BACKUP <<cz.alrino.android.tvprogram.table.channels>>
        */
        restoreFile("backup_fav_channels", mixedBackup, new RestoreCallback() {
            // Counts the lines handled so far, so each restored channel's favorite rank follows
            // its line order in the file: the first line gets 1.
            int i = 0;

            @Override
            public void beforeStart() {
                //remove all favorites from database - backup is explicitly made to all in database
                mDb.removeAllFavoritesChannels();
            }

            @Override
            public void onData(String[] data) {
                i++;
                Channel ch = new Channel();
                // A purely numeric field is a channel id. Any other text is treated as a channel
                // name and looked up in the database.
                if (TextUtils.isDigitsOnly(data[0])) {
                    ch.setId(Integer.parseInt(data[0]));
                } else {
                    //old backup, restore channel by config_name
                    DebugLog.d("DBHelper.restoreBackup() - old backup, looking for " + data[0] + " channel by name...");
                    Channel old = mDb.getChannelByName(data[0]);
                    if (old != null) {
                        //we found channel
                        ch.setId(old.getId());
                    }
                }
                // The rank is set even when the name lookup found no channel.
                ch.setFavorite(i);
                //restore id and set favorite
                mDb.updateChannelItem(ch, -1);
            }
        });

        /*
           CHANNELS CUSTOM NUMBERS RESTORE FROM BACKUP
         */
        restoreFile("backup_channel_numbers", mixedBackup, new RestoreCallback() {
            @Override
            public void beforeStart() {
                // Every custom number is cleared first, so channels missing from the file lose
                // their numbers.
                mDb.clearAllChannelCustomNumbers();
            }

            @Override
            public void onData(String[] data) {
                // A line that fails to parse throws, and restoreFile's inner catch then stops
                // reading the remaining lines.
                int id = Integer.parseInt(data[0]);
                int number = Integer.parseInt(data[1]);

                mDb.setChannelCustomNumber(id, number);

            }
        });

        /*
            FAVORITE PROGRAMS RESTORE FROM BACKUP
        */
        restoreFile("backup_fav_programs", mixedBackup, new RestoreCallback() {
            @Override
            public void beforeStart() {
                //remove all existing in database
                mDb.clearFavoriteProgramsItems();
                // Both the favorite items and the program table are emptied before the favorites
                // are rebuilt from the file.
                mDb.truncateProgram();
            }

            @Override
            public void onData(String[] data) {

                Program program = new Program();
                program.setName(data[0]);
                // An empty channel field leaves the program's channel id unset; a non-numeric one
                // is resolved by channel name, as for favorite channels.
                if (data[1].length() > 0) {
                    if (TextUtils.isDigitsOnly(data[1])) {
                        program.setChannelId(Integer.parseInt(data[1]));
                    } else {
                        //old backup, restore channel by config_name
                        DebugLog.d("DBHelper.restoreBackup() - old backup, looking for " + data[1] + " channel by name...");
                        Channel old = mDb.getChannelByName(data[1]);
                        if (old != null) {
                            //we found channel
                            program.setChannelId(old.getId());
                        }
                    }
                }
                // An empty start field marks a repeated program, so no start time is set for it.
                if (data[2].length() > 0) {
                    program.setStartSql(Long.parseLong(data[2]));
                }

                // Only the exact text "1" in the repeat field restores the program as repeated.
                mDb.addProgramToFavorites(program, "1".equals(data[3]), true);
            }
        });

    }

    private void restoreFile(String file, boolean mixedBackup, RestoreCallback callback) {
        // Resolves the name inside the app's private files directory, where makeBackup's
        // openFileOutput wrote it.
        File backupFile = mContext.getFileStreamPath(file);
        if (backupFile.exists()) {
            BufferedReader br = null;
            DebugLog.i("DBHelper.restoreBackup() - " + file + " is restoring...");
            try {
                br = new BufferedReader(new FileReader(backupFile));
                // When mixedBackup is true, clearing and rewriting happen in one database
                // transaction.
                if (mixedBackup) {
                    mDb.beginTransaction();
                }
                // beforeStart runs only once the file exists and is open, so a missing backup
                // leaves the current data untouched.
                callback.beforeStart();
                String line;

                try {
                    while ((line = br.readLine()) != null) {
                        // Splits on tab characters, so the fields come out in the order makeBackup
                        // wrote them.
                        String[] data = line.split("\\t");
                        callback.onData(data);
                    }
                } catch (Exception e) {
                    // A failing line ends the loop, but lines already handled are kept and the
                    // transaction below still commits.
                    DebugLog.wtf("DBHelper.makeBackup() - fail during restore " + file, e);
                }
                // Commit is reached only if nothing outside the line loop threw; for example, an
                // exception from beforeStart skips it.
                if (mixedBackup) {
                    mDb.commit();
                }
            } catch (Throwable t) {
                DebugLog.wtf("DBHelper.makeBackup() - fail during restore backup of " + file, t);
            } finally {
                if (mixedBackup) {
                    // endTransaction always runs for mixed restores, whether the commit was
                    // reached or not.
                    mDb.endTransaction();
                }
                IO.close(br);
            }
        } else {
            DebugLog.i("DBHelper.restoreBackup() - " + file + " does not exists.");
        }
    }

    /**
     * beforeStart is called once before any line, then onData once per line with that line's
     * tab-split fields.
     */
    interface RestoreCallback {
        void beforeStart();

        void onData(String[] data);
    }
}
