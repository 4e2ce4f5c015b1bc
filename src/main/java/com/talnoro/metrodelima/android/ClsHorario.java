package com.talnoro.metrodelima.android;

/**
 * One station row of the list for a direction: the station, and the next time a train passes it.
 */
public class ClsHorario
{
	private int idEstacion;
	private String estacion;
	private String hora;
	// 1 when hora is the first train of the next day.
	private int dia;

	public int getIdEstacion()
	{
		return idEstacion;
	}

	public void setIdEstacion(int idEstacion)
	{
		this.idEstacion = idEstacion;
	}

	public String getEstacion()
	{
		return estacion;
	}

	public void setEstacion(String estacion)
	{
		this.estacion = estacion;
	}

	public String getHora()
	{
		return hora;
	}

	public void setHora(String hora)
	{
		this.hora = hora;
	}

	public int getDia()
	{
		return dia;
	}

	public void setDia(int dia)
	{
		this.dia = dia;
	}
}
