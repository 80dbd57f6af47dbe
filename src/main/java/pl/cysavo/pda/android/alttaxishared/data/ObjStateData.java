/*
 * Records an inspection result: damage and cleanliness flags, comments, photo paths, photo data
 * and an additional-conditions flag. isValid requires each reported problem to carry a comment or
 * a photo. The static serialize and deserialize pair turns a whole object into a Base64 string
 * through Java serialization and back. getCopyWithoutPhotoData builds a copy that leaves both
 * photo-data lists null.
 */
package pl.cysavo.pda.android.alttaxishared.data;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class ObjStateData implements Serializable
{
	public boolean IsUndamaged;
	public boolean IsClean;
	public String DamageComment;
	public String CleanlinessComment;
	public ArrayList<String> DamagePhotoPaths;
	public ArrayList<String> CleanlinessPhotoPaths;
	public ArrayList<String> DamagePhotos;
	public ArrayList<String> CleanlinessPhotos;
	public boolean AreAdditionalConditionsOk;

	public static ObjStateData getCopyWithoutPhotoData( ObjStateData objStateData )
	{
		ObjStateData result = new ObjStateData();
		result.IsUndamaged = objStateData.IsUndamaged;
		result.DamageComment = objStateData.DamageComment;
		// The path lists are shared with the source rather than duplicated. DamagePhotos and
		// CleanlinessPhotos stay null in the copy.
		result.DamagePhotoPaths = objStateData.DamagePhotoPaths;
		result.IsClean = objStateData.IsClean;
		result.CleanlinessComment = objStateData.CleanlinessComment;
		result.CleanlinessPhotoPaths = objStateData.CleanlinessPhotoPaths;
		result.AreAdditionalConditionsOk = objStateData.AreAdditionalConditionsOk;
		return result;
	}

	public boolean isValid()
	{
		// Starts as valid, and only the three failing branches below set it to false.
		boolean result = true;
		// Only the first matching branch runs, and the checks look at the photo-data lists, not
		// the path lists. For example, a damaged object with comment "scratch" that is clean
		// passes the first two checks, and then AreAdditionalConditionsOk alone decides the
		// result.
		if ( IsUndamaged && IsClean && AreAdditionalConditionsOk )
		{
			result = true;
		}
		else if ( !IsUndamaged && ( DamageComment == null || DamageComment.equals( "" ) ) &&
				( DamagePhotos == null || DamagePhotos.size() == 0 ) )
		{
			result = false;
		}
		else if ( !IsClean &&
				( CleanlinessComment == null || CleanlinessComment.equals( "" ) ) &&
				( CleanlinessPhotos == null || CleanlinessPhotos.size() == 0 ) )
		{
			result = false;
		}
		else if ( !AreAdditionalConditionsOk )
		{
			result = false;
		}
		return result;
	}

	public static ObjStateData deserialize( String data )
	{
		ObjStateData result = null;
		try
		{
			// Reverses serialize by Base64-decoding and then reading one serialized object. Any
			// failure, including null input or an object of another class, prints the exception
			// and returns null.
			byte[] b64 = Base64.decode( data, Base64.DEFAULT );
			ByteArrayInputStream bi = new ByteArrayInputStream( b64 );
			ObjectInputStream si = new ObjectInputStream( bi );
			result = (ObjStateData)si.readObject();
			si.close();
		}
		catch ( Exception e )
		{
			System.out.println( e );
		}
		return result;
	}

	public static String serialize( ObjStateData objStateData )
	{
		String result = null;
		try
		{
			// Closes the object stream before taking the bytes so that everything is flushed.
			// Base64.DEFAULT inserts line breaks into long output, and any failure returns null.
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ObjectOutputStream so = new ObjectOutputStream( bo );
			so.writeObject( objStateData );
			so.close();
			result = Base64.encodeToString( bo.toByteArray(), Base64.DEFAULT );
		}
		catch ( Exception e )
		{
			System.out.println( e );
		}
		return result;
	}
}
