package com.talnoro.metrodelima.android;

/**
 * One time that a train passes a station: the hour it falls in, and the time itself.
 */
public class ClsHorarioDetalle
{
	private int idEstacion;
	private String hora;
	private String horario;

	public void setIdEstacion(int idEstacion)
	{
		this.idEstacion = idEstacion;
	}

	public String getHora()
	{
		return hora;
	}

	public void setHora(String hora)
	{
		this.hora = hora;
	}

	public String getHorario()
	{
		return horario;
	}

	public void setHorario(String horario)
	{
		this.horario = horario;
	}
}
