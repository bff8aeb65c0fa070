/*
 * Groups image locations into clusters. clusterCoordinates makes one point per ImageMeta, links
 * every pair of valid points within a distance threshold, and then keeps merging the point with
 * the most links into the mean of itself and its linked points until no links remain. The static
 * size and coordinates hold that run's state and are replaced by each call; slot indices in
 * coordinates also index every neighbours array. Each surviving point carries its metas and a
 * weight, and each of those metas is pointed back at it.
 */
package com.belritra.photoshare.androidclient.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Coordinate implements Serializable
{
    private static final long serialVersionUID = 5479224308985515380L;
    private static int size = 0;
    /**
     * Slot i holds the point built from metas.get(i), or null once that point is invalid or merged
     * away.
     */
    private static Coordinate[] coordinates;
    private double x;
    private double y;
    private double avgDistance = 0D;
    /**
     * Counts the original points this one stands for; it grows only in merge.
     */
    private int weight = 1;
    private int neighbourCount = 0;
    /**
     * Indexed by slot in coordinates, with null for unlinked slots. neighbourCount counts the
     * non-null entries.
     */
    private Coordinate[] neighbours;
    private List<ImageMeta> refs = new ArrayList<ImageMeta>();
    private boolean isValid;

    private double id;
    private int tagResource;

    public Coordinate( ImageMeta meta )
    {
        // A meta lacking either latitude or longitude yields an invalid point with no neighbours
        // array and empty refs, and clusterCoordinates leaves it out.
        this.isValid = ( meta.getLatitude() != null && meta.getLongitude() != null );
        if( this.isValid )
        {
            this.id = meta.getId();
            this.x = meta.getLongitude();
            this.y = meta.getLatitude();
            // Negative longitudes are raised by 360 so x lies between 0 and 360. For example, -179
            // and 179 become 181 and 179, only 2 apart, and getLongitude maps them back.
            if( this.x < 0 )
            {
                this.x += 360;
            }

            // Sized from the static size, so it lines up with slots only when built inside
            // clusterCoordinates after size is set.
            this.neighbours = new Coordinate[size];
            refs.add( meta );
            meta.setCoordinate( this );
        }
    }

    private void addNeighbour( Coordinate c1, Double dis, int i )
    {
        // Updates the mean incrementally: a mean of 2 over 1 neighbour, plus a new distance of 4,
        // gives (2 * 1 + 4) / 2 = 3.
        this.avgDistance = ( this.avgDistance * this.neighbourCount + dis ) / ( this.neighbourCount + 1 );
        this.neighbourCount++;
        this.neighbours[i] = c1;
    }

    /**
     * Compares the new point only with earlier slots, so each pair is measured once. Both sides
     * record the link, each under the other's slot index.
     */
    private static void addToList( Coordinate c1, double threshold, int pos )
    {
        int i;

        Coordinate c0;
        double deltaX, deltaY, distance;
        for( i = 0; i < pos; i++ )
        {
            c0 = coordinates[i];
            if( c0 != null )
            {
                deltaX = c0.x - c1.x;
                deltaY = c0.y - c1.y;
                distance = Math.sqrt( deltaX * deltaX + deltaY * deltaY );
                if( distance <= threshold )
                {
                    c0.addNeighbour( c1, distance, pos );
                    c1.addNeighbour( c0, distance, i );
                }
            }
        }
        coordinates[pos] = c1;
    }

    /**
     * Moves this point to the plain mean of itself and its linked points and takes over their
     * refs. For example, (10, 5) linked to (12, 5) and (11, 8) ends at (11, 6) with weight 3.
     * removeMergedCoordinates then clears the absorbed slots and every link to them, this point's
     * own included, so afterwards it has no links and no later merge touches it.
     */
    private void merge()
    {
        this.weight += this.neighbourCount;
        Coordinate c1;
        int n = this.neighbours.length;
        int i;
        for( i = 0; i < n; i++ )
        {
            c1 = this.neighbours[i];
            if( c1 != null )
            {
                this.x += c1.x;
                this.y += c1.y;

                List<ImageMeta> mergedRefs = c1.refs;
                int m = mergedRefs.size();
                int j;
                for( j = 0; j < m; j++ )
                {
                    refs.add( mergedRefs.get( j ) );
                }
            }
        }
        this.x /= this.neighbourCount + 1;
        this.y /= this.neighbourCount + 1;
        removeMergedCoordinates( this.neighbours );
    }

    public double getLongitude()
    {
        // Undoes the constructor's shift: an x of 190 reads back as -170.
        return this.x >= 180D ? this.x - 360D : this.x;
    }

    public double getLatitude()
    {
        return this.y;
    }

    public int getWeight()
    {
        return this.weight;
    }

    public double getId()
    {
        return this.id;
    }

    /**
     * Expects an array of length size indexed by slot. Every point still linked to a removed slot
     * loses that link and one from its count.
     */
    private static void removeMergedCoordinates( Coordinate[] merged )
    {
        int i, j;
        for( i = 0; i < size; i++ )
        {
            if( merged[i] != null )
            {
                coordinates[i] = null;

                Coordinate target;
                for( j = 0; j < size; j++ )
                {
                    target = coordinates[j];
                    if( target != null && target.neighbours[i] != null )
                    {
                        target.neighbours[i] = null;
                        target.neighbourCount--;
                    }
                }
            }
        }
    }

    /**
     * A null list resets the static state to empty and returns an empty array.
     */
    public static Coordinate[] clusterCoordinates( List<ImageMeta> metas, double threshold )
    {
        if( metas != null )
        {
            size = metas.size();
            coordinates = new Coordinate[size];

            int i;
            Coordinate c0;
            for( i = 0; i < size; i++ )
            {
                c0 = new Coordinate( metas.get( i ) );
                if( c0.isValid )
                {
                    addToList( c0, threshold, i );
                }
                else
                {
                    coordinates[i] = null;
                }
            }

            int count, n, center;
            double distance;
            // Each pass picks the point with the most links. Ties go to the smaller mean distance
            // and then to the lower slot; threshold * size is a starting mean no linked point can
            // exceed. The loop stops once no point has a link.
            while( true )
            {
                count = 0;
                center = 0;
                distance = threshold * size;
                for( i = 0; i < size; i++ )
                {
                    c0 = coordinates[i];
                    if( c0 != null )
                    {
                        n = c0.neighbourCount;
                        if( n > count || ( n == count && c0.avgDistance < distance ) )
                        {
                            center = i;
                            count = n;
                            distance = c0.avgDistance;
                        }
                    }
                }
                if( count > 0 )
                {
                    coordinates[center].merge();
                }
                else
                {
                    break;
                }
            }
        }
        else
        {
            size = 0;
            coordinates = new Coordinate[0];
        }

        // Metas absorbed by a merge still point at their own discarded Coordinate, so each
        // survivor re-points all its refs to itself. Survivors are returned in slot order.
        List<Coordinate> merged = new ArrayList<Coordinate>();
        Coordinate c0;
        int i;
        for( i = 0; i < size; i++ )
        {
            c0 = coordinates[i];
            if( c0 != null )
            {
                List<ImageMeta> refs = c0.refs;
                int m = refs.size();
                int j;
                for( j = 0; j < m; j++ )
                {
                    refs.get( j ).setCoordinate( c0 );
                }

                merged.add( c0 );
            }
        }
        return merged.toArray( new Coordinate[merged.size()] );
    }

    @Override
    public String toString()
    {
        return "Coordinate [x=" + x + ", y=" + y + ", avgDistance=" + avgDistance + ", weight=" + weight
                + ", neighbourCount=" + neighbourCount + ", neighbours=" + neighbours.length + "]";
    }

    public int getTagResource()
    {
        return tagResource;
    }

    public void setTagResource( int tagResource )
    {
        this.tagResource = tagResource;
    }
}
