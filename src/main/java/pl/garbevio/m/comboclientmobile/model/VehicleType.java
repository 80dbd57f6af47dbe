/*
 * Lists object kinds, from cars and trucks to persons, buildings, padlocks and containers. Each
 * has a fixed integer code from 0 to 14, returned by getValue.
 */
package pl.garbevio.m.comboclientmobile.model;

public enum VehicleType
{

  Unknown(0),
  CarPb(1),
  CarON(2),
  TIR(3),
  Bus(4),
  Motorbike(5),
  Van(6),
  Locomotive(7),
  OtherVehicle(8),
  Person(9),
  Building(10),
  Bike(11),
  Padlock(12),
  Container(13),
  Electric(14);

    private int value;

    private VehicleType(int value) 
    {
        this.value = value;
    }

    public int getValue() 
    {
        return value;
    }
}
