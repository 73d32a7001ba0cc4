/*
 * Keeps one user number and password in a single-table SQLite database. Callers must call abrir
 * before guardar or the read methods, and cerrar afterwards. guardar empties the table before
 * inserting, so it leaves exactly one row; the readers take the first row, or an empty string when
 * the table is empty.
 */
package mx.com.zalriro.taxilibre;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class db extends SQLiteOpenHelper {

    Context ctx;
    db ayuda;
    SQLiteDatabase bd;

    public db(Context context) {
        super(context, "db_taxi", null, 1);
        ctx = context;
    }
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE datos(Numero TEXT NOT NULL, Pass TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS datos");
        onCreate(sqLiteDatabase);
    }

    /**
     * Opens the database through a second helper held in ayuda; bd stays null until this runs.
     */
    public void abrir() {
        ayuda = new db(ctx);
        bd = ayuda.getWritableDatabase();
    }

    public void cerrar() {
        bd.close();
    }

    public long guardar(String Usuario, String Pass) throws Exception {
        bd.execSQL("delete from datos");
        ContentValues valores = new ContentValues();
        valores.put("Numero", Usuario);
        valores.put("Pass", Pass);
        return bd.insert("datos", null, valores);
    }

    public String leerUsuario(){
        Cursor c = bd.rawQuery(
                " SELECT Numero, Pass FROM datos", null);
        String Numero = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        return Numero;
    }

    public String leerPass(){
        Cursor c = bd.rawQuery(
                " SELECT Pass FROM datos", null);
        String Pass = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        return Pass;

    }
}
