package parsers;

/**
 * The buyer as the NIT look-up returns it; the invoice XML reads direccion and correo too.
 */
public class NITConsultado {
    String nit, nombre, direccion, correo;

    public String getNit() {
        return nit;
    }

    public void setNit(String nit) {
        this.nit = nit;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getDireccion() {
        return direccion;
    }

    public String getCorreo() {
        return correo;
    }
}
