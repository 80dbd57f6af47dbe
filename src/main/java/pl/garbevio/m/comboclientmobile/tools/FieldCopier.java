/*
 * Copies by reflection the value of each public non-final field of sourceType, including inherited
 * ones, from source into target.
 */
package pl.garbevio.m.comboclientmobile.tools;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class FieldCopier
{
	public static void copyFields(Object source, Object target, Class sourceType)
	{
		for (Field field : sourceType.getFields())
			try
			{
				if(!Modifier.isFinal(field.getModifiers()))
					field.set(target, field.get(source));
			}
			catch (IllegalAccessException e) { e.printStackTrace(); }
	}
}
