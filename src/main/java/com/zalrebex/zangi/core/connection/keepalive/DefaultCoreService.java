/*
 * Keeps the blocked-number list in the local table blocked, changing it only after the server
 * answers SUCCESS to the same add or remove request. Numbers are turned into digits with the
 * country code by full before they are stored or deleted. Lookups instead strip everything after
 * '@' and every non-digit, then match the stored text exactly. start and stop hold no state.
 */
package com.zalrebex.zangi.core.connection.keepalive;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ServiceResultEnum;
import com.zalrebex.zangi.core.services.CoreService;
import com.zalrebex.zangi.core.utils.Logger;

import java.io.IOException;
import java.util.List;

/**
 * The blocked numbers: the server is told first, and the local table follows its answer. The
 * zip code is the user's country calling code; numbers are kept with it, without "+".
 */
public class DefaultCoreService implements CoreService {

    private static final String TAG = DefaultCoreService.class.getCanonicalName();

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    /**
     * Normalizes a number to digits with its country code: "0049 30 123" gives "4930123", "+49 30
     * 123" gives "4930123", and with zipCode "374" the number "091 234567" loses its leading zero
     * and gives "37491234567"; digits that already start with the zip code are kept as they are.
     */
    private static String full(String number, String zipCode) {
        String digits = number.replaceAll("[^0-9]", "");
        if (digits.startsWith("00")) {
            return digits.substring(2);
        }
        if (number.trim().startsWith("+") || zipCode == null || zipCode.length() == 0 || digits.startsWith(zipCode)) {
            return digits;
        }
        return zipCode + digits.replaceFirst("^0+", "");
    }

    private boolean tellServer(List<String> numbers, String action) {
        try {
            ServiceResult<Boolean> result = HttpApiClient.getInstance().blockContacts(numbers, action, true);
            // A null result, any other status or an IOException counts as failure, which leaves
            // the local table unchanged.
            return result != null && result.getStatus() == ServiceResultEnum.SUCCESS;
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
            return false;
        }
    }

    @Override
    public void blockNumbers(List<String> numbers, String zipCode) {
        if (tellServer(numbers, "add")) {
            SQLiteDatabase db = StoragePaths.database();
            for (String number : numbers) {
                ContentValues values = new ContentValues();
                values.put("number", full(number, zipCode));
                // With CONFLICT_IGNORE a row that breaks a table constraint is skipped instead of
                // ending the loop with an error.
                db.insertWithOnConflict("blocked", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
    }

    @Override
    public void unblockNumbers(List<String> numbers, String zipCode) {
        if (tellServer(numbers, "remove")) {
            SQLiteDatabase db = StoragePaths.database();
            for (String number : numbers) {
                db.delete("blocked", "number = ?", new String[]{full(number, zipCode)});
            }
        }
    }

    @Override
    public ZangiBlockNumber getBlockNumber(String number) {
        if (number == null) {
            return null;
        }
        int at = number.indexOf('@');
        // Only the digits are compared, with no zip code added, so "+49 30 123@host" looks up
        // "4930123"; a number stored through full has to match that text exactly.
        String digits = (at < 0 ? number : number.substring(0, at)).replaceAll("[^0-9]", "");
        Cursor c = StoragePaths.database().query("blocked", new String[]{"number"}, "number = ?",
                new String[]{digits}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            ZangiBlockNumber blocked = new ZangiBlockNumber();
            // The stored number serves as both the id and the blocked number.
            blocked.setId(c.getString(0));
            blocked.setBlockedNumber(c.getString(0));
            return blocked;
        } finally {
            c.close();
        }
    }

    @Override
    public void clearBlockedNumbers() {
        StoragePaths.database().delete("blocked", null, null);
    }

    @Override
    public void addBlockedNumber(ZangiBlockNumber number) {
        // Without an id nothing is stored; the id's digits go in as they are, without full's
        // zip-code handling.
        if (number.getId() != null) {
            ContentValues values = new ContentValues();
            values.put("number", number.getId().replaceAll("[^0-9]", ""));
            StoragePaths.database().insertWithOnConflict("blocked", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }
}
