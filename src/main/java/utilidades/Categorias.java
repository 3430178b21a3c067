package utilidades;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Product categories, ids 1 to 7. toString() gives the name, which is what the spinners show.
 */
public class Categorias {
    public int id;
    public String categoria;

    public static ArrayList<Categorias> categoriasList = new ArrayList<>();

    /**
     * IDP per gallon by idCategoria - 1: superior Q4.70, regular Q4.60, diesel Q1.30, none for the
     * rest.
     */
    public static BigDecimal[] impuestos = {BigDecimal.ZERO, new BigDecimal("4.70"), new BigDecimal("4.60"),
            new BigDecimal("1.30"), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};

    private static final String[] NOMBRES = {"Producto", "Superior - Petroleo", "Regular - Petroleo",
            "Diesel - Petroleo", "Hospedaje", "Exento", "Servicio"};

    /**
     * Writes the seven categories; ids that are already there are left as they are.
     */
    public static void agregarCategorias(Context context) {
        SQLiteDatabase db = new ConexionSQLHelper(context).getWritableDatabase();
        for (int i = 0; i < NOMBRES.length; i++) {
            ContentValues valores = new ContentValues();
            valores.put("id", i + 1);
            valores.put("categoria", NOMBRES[i]);
            db.insertWithOnConflict("tbl_categorias", null, valores, SQLiteDatabase.CONFLICT_IGNORE);
        }
        db.close();
    }

    public static void llenarArregloCategorias(ConexionSQLHelper conexionSQLHelper) {
        SQLiteDatabase db = conexionSQLHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select id, categoria from tbl_categorias order by id", null);
        categoriasList.clear();
        while (cursor.moveToNext()) {
            Categorias c = new Categorias();
            c.id = cursor.getInt(0);
            c.categoria = cursor.getString(1);
            categoriasList.add(c);
        }
        cursor.close();
        db.close();
    }

    /**
     * The category with that id, or null when it is not loaded.
     */
    public static Categorias getItem(int id) {
        for (Categorias c : categoriasList) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return categoria;
    }
}
