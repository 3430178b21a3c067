package com.lormeno.poscorpo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import entidades.Carrito;
import entidades.Productos;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

import parsers.NITConsultado;

import utilidades.BluetoothPrint;
import utilidades.Mensaje;

/**
 * The invoice screen: the cart in Carrito, the buyer, and the certification of the sale with the
 * certifier's web service. MainActivity opens it first.
 */
public class FacturaFragment extends Fragment {
    /**
     * Tax names as ConstruirXML.sumar_impuestos matches them.
     */
    public static final String IVA = "IVA";
    public static final String PETROLEO = "PETROLEO";
    public static final String TURISMO_HOSPEDAJE = "TURISMO HOSPEDAJE";

    Context thiscontext;
    Actualizar actualizar;
    RecyclerView recyclerVenta;
    RecyclerAdapterVenta adapter;
    EditText txtNitCliente;
    TextView txtNombreCliente, txtTotal;
    Button btnBuscarNit, btnBuscarProducto, btnProductoLibre, btnFacturar;
    CheckBox checkCambiaria;
    ArrayList<Productos> lineasCertificadas;

    /**
     * Implemented by the host activity, which opens the product search.
     */
    public interface Actualizar {
        void actualizarItem();
    }

    public FacturaFragment() {
        // Required empty public constructor
    }

    public static FacturaFragment newInstance(String param1, String param2) {
        return new FacturaFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Actualizar) {
            this.thiscontext = context;
            this.actualizar = (Actualizar) context;
        } else {
            throw new RuntimeException(context.toString() + " debe implementar FacturaFragment.Actualizar");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_factura, container, false);
        init(view);
        return view;
    }

    public void init(View view) {
        txtNitCliente = view.findViewById(R.id.txtNitCliente);
        txtNombreCliente = view.findViewById(R.id.txtNombreCliente);
        txtTotal = view.findViewById(R.id.txtTotal);
        checkCambiaria = view.findViewById(R.id.checkCambiaria);
        recyclerVenta = view.findViewById(R.id.recyclerVenta);
        recyclerVenta.setLayoutManager(new LinearLayoutManager(thiscontext));
        // The adapter works on Carrito.productos itself, so a line removed there leaves the cart.
        adapter = new RecyclerAdapterVenta(Carrito.productos, null, this);
        recyclerVenta.setAdapter(adapter);

        btnBuscarProducto = view.findViewById(R.id.btnBuscarProducto);
        btnBuscarProducto.setOnClickListener(v -> actualizar.actualizarItem());
        btnProductoLibre = view.findViewById(R.id.btnProductoLibre);
        btnProductoLibre.setOnClickListener(v -> {
            getParentFragmentManager().setFragmentResultListener("result", FacturaFragment.this,
                    (key, bundle) -> actualizarCarrito());
            ProductoSinRegistrarFragment.newInstance("", "").show(getParentFragmentManager(), "Dialogo Producto Libre");
        });

        // Quick buttons for the products with the highest posicion; the ones left over are hidden.
        Button[] btnPrincipales = {view.findViewById(R.id.btnPrincipal1), view.findViewById(R.id.btnPrincipal2),
                view.findViewById(R.id.btnPrincipal3), view.findViewById(R.id.btnPrincipal4)};
        for (int i = 0; i < btnPrincipales.length; i++) {
            if (i < Productos.productosListPrincipales.size()) {
                Productos principal = Productos.productosListPrincipales.get(i);
                btnPrincipales[i].setText(principal.getNombre());
                btnPrincipales[i].setOnClickListener(v -> agregarUnidad(principal));
            } else {
                btnPrincipales[i].setVisibility(View.GONE);
            }
        }

        btnBuscarNit = view.findViewById(R.id.btnBuscarNit);
        btnBuscarNit.setOnClickListener(v -> consultarNIT());
        btnFacturar = view.findViewById(R.id.btnFacturar);
        btnFacturar.setOnClickListener(v -> facturar());

        txtNitCliente.setText(Carrito.nit);
        if (Carrito.nombre != null && !Carrito.nombre.isEmpty()) {
            txtNombreCliente.setText(Carrito.nombre);
        }
        calcularTotal();
    }

    /**
     * One unit of the product, built as the search screen builds a cart line.
     */
    public void agregarUnidad(Productos producto) {
        Productos prod = new Productos();
        prod.setCantVenta(BigDecimal.ONE);
        prod.setPrecioSeleccionado(producto.getPrecio1());
        prod.setPrecio1(producto.getPrecio1());
        prod.setNombre(producto.getNombre());
        prod.setIdCategoria(producto.getIdCategoria());
        if (producto.getIdCategoria() == 6) {
            prod.setExento(true);
            prod.setNombre("*" + producto.getNombre());
        }
        prod.setSubtotal(producto.getPrecio1());
        Carrito.agregar(prod);
        actualizarCarrito();
    }

    public void actualizarCarrito() {
        adapter.notifyDataSetChanged();
        calcularTotal();
    }

    public void calcularTotal() {
        txtTotal.setText("Q. " + adapter.calcularTotal().setScale(2, RoundingMode.HALF_EVEN));
    }

    /**
     * The buyer that ConsultarNIT left in Carrito; with no NIT looked up, the final consumer.
     */
    NITConsultado comprador() {
        NITConsultado comprador = new NITConsultado();
        if (Carrito.nit == null || Carrito.nit.trim().isEmpty()) {
            comprador.setNit("CF");
            comprador.setNombre("CONSUMIDOR FINAL");
        } else {
            comprador.setNit(Carrito.nit.trim());
            comprador.setNombre(Carrito.nombre);
        }
        return comprador;
    }

    public void consultarNIT() {
        if (LoginActivity.datosCertificacion == null) {
            Mensaje.ShowMensaje(thiscontext.getApplicationContext(), "No existen datos de certificacion", 2);
            return;
        }
        Mensaje.ShowCarga(getActivity());
        String cadena = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n" +
                "  <soap:Body>\r\n" +
                "    <getNIT xmlns=\"http://www.fact.com.mx/schema/ws\">\r\n" +
                "      <vNIT>" + txtNitCliente.getText().toString().trim() + "</vNIT>\r\n" +
                "      <Entity>" + LoginActivity.datosCertificacion.getNit() + "</Entity>\r\n" +
                "      <Requestor>" + LoginActivity.datosCertificacion.getRequestor() + "</Requestor>\r\n" +
                "    </getNIT>\r\n" +
                "  </soap:Body>\r\n" +
                "</soap:Envelope>";

        new ClienteHTTP(LoginActivity.urlConsultaNIT, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fallo("No se pudo consultar el NIT");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // ConsultarNIT hands the buyer back through resultadoNitBuscado.
                    new ConsultarNIT(response.body().string(), FacturaFragment.this);
                } else {
                    fallo("No se pudo consultar el NIT");
                }
            }
        }, cadena, thiscontext.getApplicationContext()).execute();
    }

    public void resultadoNitBuscado(NITConsultado nitConsultado) {
        txtNombreCliente.setText(nitConsultado.getNombre());
    }

    /**
     * Builds the document with ConstruirXML and sends it, Base64, in a POST_DOCUMENT_SAT request.
     * A certified document goes on to ConsultarAutorizacion, which prints it and shows the result.
     */
    public void facturar() {
        if (LoginActivity.datosCertificacion == null) {
            Mensaje.ShowMensaje(thiscontext.getApplicationContext(), "No existen datos de certificacion", 2);
            return;
        }
        if (Carrito.productos.isEmpty()) {
            Mensaje.ShowMensaje(thiscontext.getApplicationContext(), "No hay productos para facturar", 2);
            return;
        }
        btnFacturar.setEnabled(false);
        Mensaje.ShowCarga(getActivity());
        boolean cambiaria = checkCambiaria.isChecked();
        NITConsultado comprador = comprador();
        // ConstruirXML rewrites the prices and subtotals of fuel and lodging lines, so it works on
        // copies and the cart stays as shown if the document is refused.
        lineasCertificadas = new ArrayList<>();
        for (Productos p : Carrito.productos) {
            Productos linea = new Productos();
            linea.setNombre(p.getNombre());
            linea.setCodigo(p.getCodigo());
            linea.setIdCategoria(p.getIdCategoria());
            linea.setExento(p.isExento());
            linea.setCantVenta(p.getCantVenta());
            linea.setPrecio1(p.getPrecio1());
            linea.setPrecioSeleccionado(p.getPrecioSeleccionado());
            linea.setSubtotal(p.getSubtotal());
            linea.setDescuento(p.getDescuento());
            linea.setBienOServicio(p.getBienOServicio());
            lineasCertificadas.add(linea);
        }
        ConstruirXML construirXML;
        try {
            construirXML = new ConstruirXML(cambiaria, lineasCertificadas, comprador);
        } catch (IOException e) {
            fallo("No se pudo construir el documento: " + e.getMessage());
            return;
        }
        String base64 = Base64.encodeToString(construirXML.getXML().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        String cadena = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n" +
                "  <soap:Body>\r\n" +
                "    <RequestTransaction xmlns=\"http://www.fact.com.mx/schema/ws\">\r\n" +
                "      <Requestor>" + LoginActivity.datosCertificacion.getRequestor() + "</Requestor>\r\n" +
                "      <Transaction>SYSTEM_REQUEST</Transaction>\r\n" +
                "      <Country>GT</Country>\r\n" +
                "      <Entity>" + LoginActivity.datosCertificacion.getNit() + "</Entity>\r\n" +
                "      <User>" + LoginActivity.datosCertificacion.getRequestor() + "</User>\r\n" +
                "      <UserName>ADMINISTRADOR</UserName>\r\n" +
                "      <Data1>POST_DOCUMENT_SAT</Data1>\r\n" +
                "      <Data2>" + base64 + "</Data2>\r\n" +
                "      <Data3>" + UUID.randomUUID() + "</Data3>\r\n" +
                "    </RequestTransaction>\r\n" +
                "  </soap:Body>\r\n" +
                "</soap:Envelope>";

        new ClienteHTTP(LoginActivity.urlCertificacion, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fallo("No se pudo conectar con el certificador");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String rb = response.body().string();
                try {
                    // Read as DetalleFacturaFragment.anular reads its answer.
                    JSONObject jsonReponse = new XmlToJson.Builder(rb).build().toJson().getJSONObject("soap:Envelope")
                            .getJSONObject("soap:Body").getJSONObject("RequestTransactionResponse")
                            .getJSONObject("RequestTransactionResult").getJSONObject("Response");
                    if (!jsonReponse.getBoolean("Result")) {
                        fallo(jsonReponse.getString("Description"));
                        return;
                    }
                    JSONObject identifierJson = jsonReponse.getJSONObject("Identifier");
                    String timeStamp = jsonReponse.getString("TimeStamp");
                    AutorizacionCertificacion autorizacion = new AutorizacionCertificacion();
                    autorizacion.setSerie(identifierJson.getString("Batch"));
                    autorizacion.setNumero(identifierJson.getString("Serial"));
                    autorizacion.setGuid(identifierJson.getString("DocumentGUID"));
                    autorizacion.setFechaEmision(timeStamp);
                    autorizacion.setFechaCertificacion(timeStamp);
                    autorizacion.setNitConsultado(comprador);
                    for (Productos p : lineasCertificadas) {
                        if (p.isExento()) {
                            autorizacion.setContieneExento(true);
                        }
                    }
                    autorizacion.setEsCambiaria(cambiaria);
                    if (cambiaria) {
                        // The single payment falls due 30 days on, as ConstruirXML writes it.
                        Calendar vence = Calendar.getInstance();
                        vence.add(Calendar.DATE, 30);
                        autorizacion.setFechaVencimientoCambiaria(new SimpleDateFormat("yyyy-MM-dd").format(vence.getTime()));
                    }
                    autorizacion.setTotalFacturado(construirXML.totalDocto.setScale(2, RoundingMode.HALF_EVEN));
                    new ConsultarAutorizacion(autorizacion, FacturaFragment.this);
                } catch (Exception e) {
                    fallo("Respuesta no valida del certificador");
                }
            }
        }, cadena, thiscontext.getApplicationContext()).execute();
    }

    /**
     * Closes the loading dialog, says what failed and lets the user certify again.
     */
    void fallo(String mensaje) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Mensaje.carga.dismiss();
            Mensaje.ShowMensaje(thiscontext.getApplicationContext(), mensaje, 2);
            btnFacturar.setEnabled(true);
        });
    }

    /**
     * Prints the ticket on the printer of the issuer's settings. ConsultarAutorizacion calls it
     * off the main thread after certifying, and again on "Reimprimir".
     */
    public void resultadoAutorizacion(AutorizacionCertificacion autorizacion) {
        new BluetoothPrint(thiscontext, thiscontext.getResources(), LoginActivity.datosCertificacion.getImpresora())
                .imprimirFactura(autorizacion, lineasCertificadas);
    }

    public void limpiarDatos() {
        Carrito.productos.clear();
        Carrito.nit = "";
        Carrito.nombre = "";
        txtNitCliente.setText("");
        txtNombreCliente.setText("CONSUMIDOR FINAL");
        checkCambiaria.setChecked(false);
        actualizarCarrito();
    }
}
