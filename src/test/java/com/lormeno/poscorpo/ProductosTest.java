package com.lormeno.poscorpo;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import utilidades.ConexionSQLHelper;

public class ProductosTest extends PruebaBase {

    static NuevoProductoFragment formulario(MainActivity main) {
        ultimoDialogo();
        return (NuevoProductoFragment) main.getSupportFragmentManager().findFragmentByTag("Dialogo Registrar Producto");
    }

    static void guardar(MainActivity main, String codigo, String nombre, String precio, String posicion, int categoria) {
        main.findViewById(R.id.btnNuevo).performClick();
        NuevoProductoFragment f = formulario(main);
        escribir(f.getView(), R.id.txtCodigo, codigo);
        escribir(f.getView(), R.id.txtNombre, nombre);
        escribir(f.getView(), R.id.txtPrecio, precio);
        escribir(f.getView(), R.id.txtPosicionProducto, posicion);
        f.spinnerCat.setSelection(categoria);
        f.getView().findViewById(R.id.btnGuardar).performClick();
        ultimoDialogo();
    }

    @Test
    public void productoGuardadoSeListaConSuCategoriaTrasReiniciar() {
        guardar(entrarEn(R.id.navigation_productos), "H01", "Habitacion doble", "350", "5", 4);
        MainActivity otra = entrarEn(R.id.navigation_productos);
        View f = fila(otra.findViewById(R.id.recyclerProductosRegistrados), 0);
        assertEquals("Habitacion doble", texto(f, R.id.txtNombre));
        assertEquals("Hospedaje", texto(f, R.id.txtCategoria));
        assertEquals("Q. 350.00", texto(f, R.id.txtPrecio));
        assertEquals("Productos registrados: 1", texto(otra.findViewById(android.R.id.content), R.id.txtCantidadProductoRegistrados));
    }

    @Test
    public void editarYEliminarTrasConfirmar() {
        MainActivity main = entrarEn(R.id.navigation_productos);
        guardar(main, "A01", "Aceite", "25.50", "", 0);
        RecyclerView lista = main.findViewById(R.id.recyclerProductosRegistrados);
        fila(lista, 0).performClick();
        ultimoDialogo().findViewById(R.id.btnEditar).performClick();
        NuevoProductoFragment f = formulario(main);
        assertEquals("25.50", texto(f.getView(), R.id.txtPrecio));
        escribir(f.getView(), R.id.txtPrecio, "27");
        f.getView().findViewById(R.id.btnGuardar).performClick();
        ultimoDialogo();
        assertEquals("Q. 27.00", texto(fila(lista, 0), R.id.txtPrecio));

        fila(lista, 0).performClick();
        ultimoDialogo().findViewById(R.id.btnEliminar).performClick();
        Dialog pregunta = ultimoDialogo();
        assertEquals("Realmente deseas Eliminar: Aceite?", texto(pregunta.findViewById(android.R.id.content), R.id.txtmensajedialog));
        pregunta.findViewById(R.id.btaceptarmensaje).performClick();
        assertEquals(0, lista.getAdapter().getItemCount());
    }

    @Test
    public void editarTrasGirarLaPantallaActualizaSinDuplicar() {
        ActivityController<MainActivity> control = Robolectric.buildActivity(MainActivity.class, entrar().getIntent()).setup();
        abrir(control.get(), R.id.navigation_productos);
        guardar(control.get(), "A01", "Aceite", "25.50", "", 0);
        fila(control.get().findViewById(R.id.recyclerProductosRegistrados), 0).performClick();
        ultimoDialogo().findViewById(R.id.btnEditar).performClick();
        NuevoProductoFragment f = formulario(control.recreate().get());
        escribir(f.getView(), R.id.txtPrecio, "27");
        f.getView().findViewById(R.id.btnGuardar).performClick();
        Cursor filas = new ConexionSQLHelper(control.get()).getReadableDatabase().rawQuery("select precioMenor from tbl_productos", null);
        assertEquals(1, filas.getCount());
        filas.moveToFirst();
        assertEquals("27", filas.getString(0));
    }

    @Test
    public void importarArchivoYFiltrar() throws Exception {
        File descargas = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        descargas.mkdirs();
        Files.write(new File(descargas, "productos.txt").toPath(),
                "001;Aceite de motor;25.50;no\n002;Suero oral;10;si\n".getBytes(StandardCharsets.UTF_8));
        MainActivity main = entrarEn(R.id.navigation_productos);
        main.findViewById(R.id.importarProductos).performClick();
        ((AlertDialog) ultimoDialogo()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        RecyclerView lista = main.findViewById(R.id.recyclerProductosRegistrados);
        assertEquals(2, lista.getAdapter().getItemCount());
        assertEquals("Exento", texto(fila(lista, 0), R.id.txtCategoria));
        assertEquals("Producto", texto(fila(lista, 1), R.id.txtCategoria));

        // The list filters what it held when the screen opened.
        abrir(main, R.id.navigation_factura);
        abrir(main, R.id.navigation_productos);
        RecyclerView nueva = main.findViewById(R.id.recyclerProductosRegistrados);
        escribir(main, R.id.txtFiltrar, "suero");
        esperar(() -> nueva.getAdapter().getItemCount() == 1);
        assertEquals("Suero oral", texto(fila(nueva, 0), R.id.txtNombre));
    }

    @Test
    public void elFormularioRechazaDatosInvalidos() {
        MainActivity main = entrarEn(R.id.navigation_productos);
        main.findViewById(R.id.btnNuevo).performClick();
        NuevoProductoFragment f = formulario(main);
        View boton = f.getView().findViewById(R.id.btnGuardar);
        boton.performClick();
        assertEquals("Debe colocar un codigo", ultimoToast());
        escribir(f.getView(), R.id.txtCodigo, "X1");
        escribir(f.getView(), R.id.txtNombre, "Cafe");
        escribir(f.getView(), R.id.txtPrecio, "diez");
        boton.performClick();
        assertEquals("el precio es invalido", ultimoToast());
        escribir(f.getView(), R.id.txtPrecio, "10");
        escribir(f.getView(), R.id.txtPosicionProducto, "2.5");
        boton.performClick();
        assertEquals("La posición debe ser un número entero", ultimoToast());
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.recyclerProductosRegistrados)).getAdapter().getItemCount());
    }
}
