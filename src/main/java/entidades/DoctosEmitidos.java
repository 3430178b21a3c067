/*
 * Holds one issued document as strings: date, buyer name, amount, uuid, nit and type, each read
 * through a getter.
 */
package entidades;

public class DoctosEmitidos {
    String fecha_documento;
    String nombre_comprador;
    /**
     * The amount is kept as text; nothing here parses it, so any format passes through unchanged.
     */
    String monto;
    String uuid_documento;
    String nit;
    String tipo;

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getNit() {
        return nit;
    }

    public void setNit(String nit) {
        this.nit = nit;
    }

    public String getNombre_comprador() {
        return nombre_comprador;
    }

    public void setNombre_comprador(String nombre_comprador) {
        this.nombre_comprador = nombre_comprador;
    }

    public String getFecha_documento() {
        return fecha_documento;
    }

    public String getMonto() {
        return monto;
    }

    public void setMonto(String monto) {
        this.monto = monto;
    }

    public String getUuid_documento() {
        return uuid_documento;
    }

    public void setUuid_documento(String uuid_documento) {
        this.uuid_documento = uuid_documento;
    }
}
