/*
 * Describes one tax on a product line: its name, the code of the taxable unit, the taxable and tax
 * amounts, and how many taxable units it covers. Productos keeps a list of these.
 */
package entidades;

import java.math.BigDecimal;

public class Impuestos {
    String nombreImpuesto;
    String codigoUnidadGravable;
    /**
     * Money and unit counts are BigDecimal, so sums of them stay exact instead of picking up
     * binary rounding.
     */
    BigDecimal montoGravable;
    BigDecimal montoImpuesto;
    BigDecimal cantidadUnidadesGravables;
    BigDecimal subSidioTemporalDieselV3;

    public String getNombreImpuesto() {
        return nombreImpuesto;
    }

    public void setNombreImpuesto(String nombreImpuesto) {
        this.nombreImpuesto = nombreImpuesto;
    }

    public String getCodigoUnidadGravable() {
        return codigoUnidadGravable;
    }

    public void setCodigoUnidadGravable(String codigoUnidadGravable) {
        this.codigoUnidadGravable = codigoUnidadGravable;
    }

    public BigDecimal getMontoGravable() {
        return montoGravable;
    }

    public void setMontoGravable(BigDecimal montoGravable) {
        this.montoGravable = montoGravable;
    }

    public BigDecimal getMontoImpuesto() {
        return montoImpuesto;
    }

    public void setMontoImpuesto(BigDecimal montoImpuesto) {
        this.montoImpuesto = montoImpuesto;
    }

    public BigDecimal getCantidadUnidadesGravables() {
        return cantidadUnidadesGravables;
    }

    public void setCantidadUnidadesGravables(BigDecimal cantidadUnidadesGravables) {
        this.cantidadUnidadesGravables = cantidadUnidadesGravables;
    }
}
