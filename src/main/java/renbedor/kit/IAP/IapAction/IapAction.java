package renbedor.kit.IAP.IapAction;

import android.database.Cursor;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

/**
 * A store action kept until the server has it.
 */
public class IapAction extends IapActionData {

    public String IapActionID;
    private final LiJSONObject json;

    public IapAction(Cursor cursor) throws LiJSONException {
        json = new LiJSONObject(cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.COL_DATA)));
        IapActionID = json.getString(LiFieldIapAction.IapActionID.name());
    }

    /**
     * @return the action as its row keeps and hashes it
     */
    public LiJSONObject dictionaryRepresentation() throws LiErrorHandler {
        return json;
    }

    /**
     * @return the action as the server takes it
     */
    public LiJSONObject dictionaryRepresentationToServer() throws LiErrorHandler {
        return dictionaryRepresentation();
    }
}
