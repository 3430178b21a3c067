package utilidades;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database. tbl_productos keeps its columns in the order Productos reads them by
 * position: id, idCategoia, codigo, nombre, precioMenor, precioMayor (not read), posicion, estado.
 */
public class ConexionSQLHelper extends SQLiteOpenHelper {
    private static final String NOMBRE_BD = "poscorpo.db";
    private static final int VERSION = 1;

    public ConexionSQLHelper(Context context) {
        super(context, NOMBRE_BD, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tbl_users (iduser INTEGER PRIMARY KEY AUTOINCREMENT, user TEXT, pass TEXT)");
        db.execSQL("CREATE TABLE tbl_certificacion (id INTEGER PRIMARY KEY AUTOINCREMENT, nitEmisor TEXT, clave TEXT, "
                + "estabCodigo TEXT, afiliacionIVA TEXT, razonSocial TEXT, nombreComercial TEXT, direccion TEXT, "
                + "municipio TEXT, departamento TEXT, frase TEXT, escenario TEXT, regimen TEXT, bombas TEXT, "
                + "impresion_bluetooth TEXT, texto_superior TEXT, texto_inferior TEXT, tipo_cobro INTEGER DEFAULT 0, "
                + "qrImprimir INTEGER DEFAULT 0, imagen TEXT)");
        db.execSQL("CREATE TABLE tbl_productos (id INTEGER PRIMARY KEY AUTOINCREMENT, idCategoia INTEGER, codigo TEXT, "
                + "nombre TEXT, precioMenor TEXT, precioMayor TEXT, posicion INTEGER, estado INTEGER)");
        db.execSQL("CREATE TABLE tbl_categorias (id INTEGER PRIMARY KEY, categoria TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
