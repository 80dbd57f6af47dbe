/*
 * Evaluates a tree of conditions against a list of binary input states. A leaf checks one input
 * index or a constant, and a branch combines its Items with OR or AND by recursing through
 * evaluateElement.
 */
package pl.cysavo.pda.android.shared.data;

import java.io.Serializable;
import java.util.ArrayList;

public class ObjInputMapElement implements Serializable
{
    public Integer Id;
    public Integer Type;
    public Integer Relation;
    public ArrayList<ObjInputMapElement> Items;

    public boolean Evaluate(ArrayList<Integer> binInState)
    {
        return evaluateElement(binInState);
    }

    protected boolean evaluateElement(ArrayList<Integer> binInState)
    {
        boolean result = true;

        // A null Type counts as a leaf, and a Type other than 0 or 1 maps to null and is handled
        // as a branch.
        if(Type == null || ElementType.fromInteger(Type) == ElementType.Value)
        {
            // The two constant ids are checked before the index lookup; otherwise any value above
            // 0 at index Id is true, while a null Id or one past the end gives false.
            if(Id != null && Id == ObjInputMapData.DeviceInput.CONST_TRUE.getValue())
                result = true;
            else if(Id != null && Id == ObjInputMapData.DeviceInput.CONST_FALSE.getValue())
                result = false;
            else if(Id != null && binInState.size() > Id && binInState.get(Id) > 0)
                result = true;
            else
                result = false;
        }
        else
        {
            if(Relation != null && Items != null)
            {
                // Any Relation other than 0 takes the AND branch. With empty Items, OR yields
                // false and AND yields true, and every child is evaluated with no early exit.
                if(ItemsRelation.fromInteger(Relation) == ItemsRelation.OR)
                {
                    result = false;

                    for (int i=0; i < Items.size(); i++)
                        result |= Items.get(i).evaluateElement(binInState);
                }
                else
                {
                    result = true;

                    for (int i=0; i < Items.size(); i++)
                        result &= Items.get(i).evaluateElement(binInState);
                }
            }
            else
            {
                result = false;
            }
        }

        return result;
    }

    public enum ElementType
    {
        Value,
        Relation;

        public static ElementType fromInteger(int x) {
            switch(x) {
                case 0:
                    return Value;
                case 1:
                    return Relation;
            }
            return null;
        }
    }

    public enum ItemsRelation
    {
        OR,
        AND;

        public static ItemsRelation fromInteger(int x) {
            switch(x) {
                case 0:
                    return OR;
                case 1:
                    return AND;
            }
            return null;
        }
    }
}
