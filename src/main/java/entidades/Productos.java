/*
 * Serves both as a product record and as the in-memory catalogue. Static lists hold products read
 * from the tbl_productos table, and the same class carries one cart line's sold quantity, subtotal
 * and chosen price. llenarArregloProductos refills the full and filtered lists from the table,
 * llenarArregloProductosPrincipales refills the four-product list, and filtrarLista and
 * filtrarPorNombre rebuild the filtered list from the full one. The lists are shared static state,
 * so a reload or filter replaces their contents for every holder of a reference.
 */
package entidades;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import utilidades.ConexionSQLHelper;

public class Productos implements Serializable {
    /**
     * Stays false unless set; the search screen sets it for category 6 cart lines.
     */
    boolean exento = false;
    int id;
    int idCategoria;
    String codigo;
    String nombre;
    BigDecimal precio1;
    BigDecimal precio2;
    BigDecimal precio3;
    /**
     * Cart-only values that are never read from the table, so catalogue products leave them null
     * until a cart line sets them.
     */
    BigDecimal cantVenta,subtotal,precioSeleccionado;
    int estado;
    /**
     * Defaults to "B" for every product; nothing in this class changes it.
     */
    public String bienOServicio = "B";
    /**
     * Starts at zero, not null, so code reading it gets a number even when no discount was set.
     */
    public BigDecimal descuento = BigDecimal.ZERO;
    ArrayList<Impuestos> listaImpuestos;

    /**
     * Each list is one shared instance that the load and filter methods clear and refill rather
     * than replace, so references taken earlier see the new contents.
     */
    public static ArrayList<Productos> productosList = new ArrayList<>();
    public static ArrayList<Productos> productosListPrincipales = new ArrayList<>();
    public static List<Productos> productosListFiltrada = new ArrayList<>();

    /**
     * Read from column 6 of tbl_productos; the four-product query orders by the posicion column.
     */
    int posicion;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdCategoria() {
        return idCategoria;
    }

    public void setIdCategoria(int idCategoria) {
        this.idCategoria = idCategoria;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public BigDecimal getPrecio1() {
        return precio1;
    }

    public void setPrecio1(BigDecimal precio1) {
        this.precio1 = precio1;
    }

    public BigDecimal getPrecio2() {
        return precio2;
    }

    public void setPrecio2(BigDecimal precio2) {
        this.precio2 = precio2;
    }

    public BigDecimal getPrecio3() {
        return precio3;
    }

    public void setPrecio3(BigDecimal precio3) {
        this.precio3 = precio3;
    }

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public String getBienOServicio() {
        return bienOServicio;
    }

    public void setBienOServicio(String bienOServicio) {
        this.bienOServicio = bienOServicio;
    }

    public BigDecimal getDescuento() {
        return descuento;
    }

    public void setDescuento(BigDecimal descuento) {
        this.descuento = descuento;
    }

    public BigDecimal getCantVenta() {
        return cantVenta;
    }

    public void setCantVenta(BigDecimal cantVenta) {
        this.cantVenta = cantVenta;
    }

    public boolean isExento() {
        return exento;
    }

    public void setExento(boolean exento) {
        this.exento = exento;
    }

    public BigDecimal getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(BigDecimal subtotal) {
        this.subtotal = subtotal;
    }

    public BigDecimal getPrecioSeleccionado() {
        return precioSeleccionado;
    }

    public void setPrecioSeleccionado(BigDecimal precioSeleccionado) {
        this.precioSeleccionado = precioSeleccionado;
    }

    public int getPosicion() {
        return posicion;
    }

    public void setPosicion(int posicion) {
        this.posicion = posicion;
    }

    public ArrayList<Impuestos> getListaImpuestos() {
        return listaImpuestos;
    }

    public void setListaImpuestos(ArrayList<Impuestos> listaImpuestos) {
        this.listaImpuestos = listaImpuestos;
    }

    /**
     * Opens a readable database and fills productosList and productosListFiltrada with the same
     * objects, one per row, newest id first. It then closes the cursor and the database.
     */
    public static void llenarArregloProductos(ConexionSQLHelper conexionSQLHelper) {
        SQLiteDatabase db = conexionSQLHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select * from tbl_productos order by id desc", null);
        // Both lists are emptied first, so calling this again replaces their contents rather than
        // appending to them.
        productosList.clear();
        productosListFiltrada.clear();
        while (cursor.moveToNext()) {
            Productos producto = new Productos();
            producto.setId(cursor.getInt(0));
            producto.setIdCategoria(cursor.getInt(1));
            producto.setCodigo(cursor.getString(2));
            producto.setNombre(cursor.getString(3));
            System.out.println(cursor.getString(4) + " - f cuatro");
            // Price column 4 is read as text and parsed exactly. A null or non-numeric value
            // throws, leaving the lists holding only the rows read so far. Column 5 is not read.
            producto.setPrecio1(new BigDecimal(cursor.getString(4)));
            producto.setPosicion(cursor.getInt(6));
            // The byte cast keeps only the low eight bits, so values outside -128 to 127 wrap; for
            // example, 200 becomes -56.
            producto.setEstado((byte) cursor.getInt(7));
            productosList.add(producto);
            // The same object goes into both lists, so a change made through one is seen in the
            // other.
            productosListFiltrada.add(producto);
        }
        cursor.close();
        db.close();
    }

    /**
     * Fills productosListPrincipales with at most four rows, highest posicion first, and with
     * fewer if the table has fewer rows. The other two lists are not touched.
     */
    public static void llenarArregloProductosPrincipales(ConexionSQLHelper conexionSQLHelper) {
        SQLiteDatabase db = conexionSQLHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select * from tbl_productos order by posicion desc LIMIT 4", null);
        productosListPrincipales.clear();
        while (cursor.moveToNext()) {
            Log.i("ContentValues", "entra al while de traer todos los registros PRODUCTOS 2");
            Productos producto = new Productos();
            producto.setId(cursor.getInt(0));
            producto.setIdCategoria(cursor.getInt(1));
            producto.setCodigo(cursor.getString(2));
            producto.setNombre(cursor.getString(3));
            System.out.println(cursor.getString(4) + " - f cuatro");
            producto.setPrecio1(new BigDecimal(cursor.getString(4)));
            producto.setPosicion(cursor.getInt(6));
            producto.setEstado((byte) cursor.getInt(7));
            productosListPrincipales.add(producto);
        }
        cursor.close();
        db.close();
    }

    /**
     * Rebuilds productosListFiltrada from productosList in its order, keeping every product or
     * only those of one category; a category no product has leaves it empty.
     */
    public static void filtrarLista(int idCat) {
        if (idCat == -1) {//categoria -1 significa que esta seleccionado TODOS = sin categoria
            productosListFiltrada.clear();
            for (Productos producto : productosList) {
                productosListFiltrada.add(producto);
            }
        } else {
            productosListFiltrada.clear();
            for (Productos producto : productosList) {
                if (producto.getIdCategoria() == idCat) {
                    productosListFiltrada.add(producto);
                }
            }
        }
    }

    /**
     * Matches on code and name joined without a separator, case-sensitive: code "A1" and name
     * "Cafe" give "A1Cafe", which "1Ca" matches but "cafe" does not. Empty text matches every
     * product. Returns productosListFiltrada itself, which the next filter or load clears.
     */
    public static List<Productos> filtrarPorNombre(String texto) {
        productosListFiltrada.clear();
        for (int i = 0; i < productosList.size(); i++) {
            String aux = productosList.get(i).getCodigo() + productosList.get(i).getNombre();
            if(aux.contains(texto)) {
                productosListFiltrada.add(productosList.get(i));
            }
        }
        return productosListFiltrada;
    }

    /**
     * Deletes the row with this product's id from the table only; the static lists keep the object
     * until they are reloaded.
     */
    public static void eliminarProducto(Productos producto, ConexionSQLHelper conexionSQLHelper) {
        SQLiteDatabase db = conexionSQLHelper.getWritableDatabase();
        db.delete("tbl_productos", "id=?", new String[]{String.valueOf(producto.getId()) });
    }
}
